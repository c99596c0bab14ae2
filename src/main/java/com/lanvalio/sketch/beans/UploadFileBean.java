package com.lanvalio.sketch.beans;

import com.google.common.net.MediaType;

/**
 * A file to upload: its content type, its form file name and its path.
 */
public class UploadFileBean {
    public String contentType;
    public String name;
    public String path;

    public UploadFileBean(MediaType type, String name, String path) {
        this.contentType = type.toString();
        this.name = name;
        this.path = path;
    }
}
