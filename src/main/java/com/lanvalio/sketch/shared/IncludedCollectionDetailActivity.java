/*
 * Downloads a shared collection's resource archives into a temporary folder, unpacks them, and
 * shows the images, sounds and fonts in a tab list beside a resource list. onPostCreate checks the
 * network and then starts ResourceDownloadTask. Its doWork fetches one zip per flagged kind, and
 * onSuccess unpacks each zip into a per-kind folder, fills imageList, fontList and soundList, and
 * calls showResources. Clicks in CollectionTabAdapter change which list ResourceListAdapter shows
 * and which layout manager it uses. Sound rows share one MediaPlayer through togglePlayback, with
 * playingIndex, lastSoundIndex and a Timer tracking progress, and the temporary folder is wiped
 * before download, on failure and in finish.
 */
package com.lanvalio.sketch.shared;

import a.a.a.AdConfig;
import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import a.a.a.ZipUtil;
import a.a.a.ProgressCallback;
import a.a.a.ProgressTask;
import app.common.util.ClickGuard;
import app.common.util.NetworkUtil;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import app.sketch.core.AlbumArtTarget;
import app.sketch.core.DownloadProgressRunnable;
import app.sketch.core.NavigationClickListener;
import app.sketch.core.PlayButtonClickListener;
import app.sketch.core.ProgressCancelListener;
import app.sketch.core.SoundCompletionListener;
import app.sketch.core.SoundPreparedListener;
import app.sketch.core.SoundProgressTask;
import app.sketch.core.ThumbnailTarget;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.res.Configuration;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Typeface;
import android.media.AudioManager;
import android.media.MediaMetadataRetriever;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.cardview.widget.CardView;
import androidx.core.view.ViewCompat;
import androidx.core.view.ViewPropertyAnimatorCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.recyclerview.widget.SimpleItemAnimator;

import com.lanvalio.sketch.R;
import com.lanvalio.sketch.beans.ProjectResourceBean;
import com.lanvalio.sketch.beans.SelectableBean;
import com.lanvalio.sketch.lib.base.BaseAppCompatActivity;
import com.bumptech.glide.Glide;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Timer;
import java.util.TimerTask;

public class IncludedCollectionDetailActivity extends BaseAppCompatActivity {
    /**
     * Ends with a separator, so prepareResources can concat zip and folder names directly onto it.
     * Other callers add one more separator before the name. It is static and shared by every path
     * built in this class.
     */
    public static final String tempPath = (AdConfig.getRootPath() + File.separator + "temp" + File.separator);
    /**
     * Number of tabs CollectionTabAdapter reports. It is 3 by default, and onCreate lowers it to 1
     * when collectionType is 0, so only the image tab exists.
     */
    public int categoryCount = 3;
    /**
     * Read from the "collection_type" extra, defaulting to 0. A value of 0 makes buildFileList and
     * prepareResources look only at the image flag, and any other value checks all three flags.
     */
    public int collectionType;
    public CollectionTabAdapter categoryAdapter;
    public RecyclerView categoryList;
    public TextView emptyView;
    /**
     * Read from the "file_seq" extra. It must be non-null and hold at least one character when
     * collectionType is 0, or three otherwise, because charAt reads those indices.
     */
    public String fileSeq;
    public FileUtil fileManager = new FileUtil();
    /**
     * Filled by collectFiles with one bean per unpacked file. addAll appends, so these lists keep
     * whatever earlier calls added.
     */
    public ArrayList<ProjectResourceBean> fontList = new ArrayList<>();
    public ArrayList<ProjectResourceBean> imageList = new ArrayList<>();
    /**
     * Last sound row that was started, or -1 for none. When a different row starts, togglePlayback
     * resets this row's saved position to 0.
     */
    public int lastSoundIndex = -1;
    public MediaPlayer mediaPlayer;
    /**
     * Row whose sound the current mediaPlayer holds, or -1 for none. bindSoundHolder compares it
     * with each position to decide whether that row shows the pause icon.
     */
    public int playingIndex = -1;
    /**
     * A cancelled java.util.Timer cannot schedule again. That is why startProgressTimer builds a
     * fresh one each time playback starts or resumes.
     */
    public Timer progressTimer = new Timer();
    public TimerTask progressTask;
    public RecyclerView resourceRecycler;
    public ResourceListAdapter resourceAdapter;
    /**
     * Read from the "shared_id" extra, defaulting to -1, and sent as the "shared_id" parameter
     * with every file request.
     */
    public int sharedId;
    public ArrayList<ProjectResourceBean> soundList = new ArrayList<>();
    public Toolbar toolbar;

    /**
     * Drives the whole load. onPreExecute shows the dialog, doWork downloads the zips, and then
     * onSuccess or onFailure either unpacks and shows the resources or tears the screen down. It
     * is also the ProgressCallback handed to FileDownloader, which is how reportProgress receives
     * byte counts.
     */
    public class ResourceDownloadTask extends ProgressTask implements ProgressCallback {
        /**
         * Result of the most recent download. It starts false, so if buildFileList adds no names
         * (for example fileSeq "000"), doWork makes no request and onSuccess takes the teardown
         * branch.
         */
        public boolean succeeded;
        public ProgressDialog progressDialog;
        public ZipUtil zipExtractor = new ZipUtil();

        public ResourceDownloadTask(Context context) {
            super(context);
            // Hands the task to the activity's addTask before any work starts.
            IncludedCollectionDetailActivity.this.addTask(this);
        }

        // fileSeq holds one '1'/'0' flag per resource kind: image, font, sound
        public final void buildFileList(ArrayList<String> fileNames) {
            if (collectionType != 0) {
                for (int i = 0; i < 3; i++) {
                    String fileName = "";
                    switch (i) {
                        case 0:
                            fileName = "res_image.zip";
                            break;
                        case 1:
                            fileName = "res_font.zip";
                            break;
                        case 2:
                            fileName = "res_sound.zip";
                            break;
                    }
                    // Only the character '1' selects a kind; any other character skips that
                    // archive.
                    if (fileSeq.charAt(i) == '1') {
                        fileNames.add(fileName);
                    }
                }
            } else if (fileSeq.charAt(0) == '1') {
                fileNames.add("res_image.zip");
            }
        }

        /**
         * Lists the unpacked folder and makes one file-type bean per entry, then appends them all
         * to the list chosen by kind. If the folder does not exist, nothing is added.
         */
        public final void collectFiles(String folderPath, String kind) {
            ArrayList resources = new ArrayList();
            File folder = new File(folderPath);
            if (folder.exists()) {
                for (File file : folder.listFiles()) {
                    // The bean's name is the file name cut at its last dot, and its full name is
                    // the whole file name. So "sky.png" gives "sky" and "sky.png", and "btn.9.png"
                    // gives "btn.9".
                    resources.add(new ProjectResourceBean(ProjectResourceBean.PROJECT_RES_TYPE_FILE, file.getName().substring(0, file.getName().lastIndexOf(".")), file.getName()));
                }
                // 65535 marks no match. The hash test narrows the choice and equals confirms it,
                // mapping "image" to 0, "font" to 1 and "sound" to 2.
                char kindIndex = 65535;
                int hashCode = kind.hashCode();
                if (hashCode != 3148879) {
                    if (hashCode != 100313435) {
                        if (hashCode == 109627663 && kind.equals("sound")) {
                            kindIndex = 2;
                        }
                    } else if (kind.equals("image")) {
                        kindIndex = 0;
                    }
                } else if (kind.equals("font")) {
                    kindIndex = 1;
                }
                // Routes the collected beans by kindIndex. A kind that matched nothing keeps
                // 65535, falls through every branch and is dropped.
                if (kindIndex != 0) {
                    if (kindIndex != 1) {
                        if (kindIndex == 2) {
                            soundList.addAll(resources);
                        }
                    } else {
                        fontList.addAll(resources);
                    }
                } else {
                    imageList.addAll(resources);
                }
            }
        }

        /**
         * Checks for a null or already hidden dialog first, so both onSuccess and onFailure can
         * call it without tracking whether the dialog is still up.
         */
        public final void dismissProgress() {
            if (this.progressDialog != null && this.progressDialog.isShowing()) {
                this.progressDialog.dismiss();
            }
        }

        /**
         * For each flagged kind, creates the target folder, unzips the downloaded archive from
         * tempPath into it, and collects the files. The same order and flag rules as buildFileList
         * apply, so it only reads zips that doWork fetched.
         */
        public final void prepareResources() {
            // One try wraps the whole loop. An exception while handling one kind is printed, and
            // the kinds after it are neither unpacked nor collected.
            try {
                if (collectionType != 0) {
                    for (int i = 0; i < 3; i++) {
                        String zipPath = tempPath;
                        String folderPath = tempPath;
                        String kind = "";
                        if (i == 0) {
                            zipPath = zipPath.concat("res_image.zip");
                            folderPath = folderPath.concat("res_image");
                            kind = "image";
                        } else if (i == 1) {
                            zipPath = zipPath.concat("res_font.zip");
                            folderPath = folderPath.concat("res_font");
                            kind = "font";
                        } else if (i == 2) {
                            zipPath = zipPath.concat("res_sound.zip");
                            folderPath = folderPath.concat("res_sound");
                            kind = "sound";
                        }
                        if (fileSeq.charAt(i) == '1') {
                            fileManager.makeDirectories(folderPath);
                            zipExtractor.unzip(zipPath, folderPath);
                            collectFiles(folderPath, kind);
                        }
                    }
                } else if (fileSeq.charAt(0) == '1') {
                    String zipName = "res_image.zip";
                    String zipPath = String.valueOf(tempPath).concat(zipName);
                    String folderPath = String.valueOf(tempPath).concat("res_image");
                    fileManager.makeDirectories(folderPath);
                    zipExtractor.unzip(zipPath, folderPath);
                    collectFiles(folderPath, "image");
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Downloads one named archive into tempPath and returns the downloader's success flag. For
         * collectionType 0, 1 or 2 it makes the request; for any other type the && short-circuits
         * and it returns false without downloading. The catch rethrows the same exception
         * unchanged.
         */
        public final boolean sendResourceFile(HashMap<String, Object> params, String fileName) {
            FileDownloader downloader = new FileDownloader(this);
            try {
                int type = collectionType;
                if (type == 0) {
                    return downloader.download(params, IncludedCollectionDetailActivity.tempPath + File.separator + fileName);
                }
                if (type == 1) {
                    return downloader.download(params, IncludedCollectionDetailActivity.tempPath + File.separator + fileName);
                }
                return type == 2 && downloader.download(params, IncludedCollectionDetailActivity.tempPath + File.separator + fileName);
            } catch (Exception e) {
                throw e;
            }
        }

        /**
         * Turns the dialog from indeterminate into a 0–100 bar the first time progress arrives.
         * values[0] must parse as an int, which reportProgress guarantees.
         */
        public void updateProgress(String... values) {
            this.progressDialog.setIndeterminate(false);
            this.progressDialog.setMax(100);
            this.progressDialog.setProgress(Integer.parseInt(values[0]));
        }

        /**
         * Dismisses the dialog, deletes everything under tempPath, shows the interrupted-task
         * toast and closes the screen. The overridden finish deletes tempPath again.
         */
        public void onFailure(String message) {
            dismissProgress();
            fileManager.deletePath(IncludedCollectionDetailActivity.tempPath);
            ToastUtil.makeText(this.context, StringResolver.getInstance().getString(this.context, R.string.common_error_task_interrupted2), Toast.LENGTH_SHORT).show();
            IncludedCollectionDetailActivity.this.finish();
        }

        /**
         * Unpacks and shows the resources only when the last download succeeded. Otherwise it runs
         * the same teardown as onFailure.
         */
        public void onSuccess() {
            dismissProgress();
            if (this.succeeded) {
                // prepareResources must run first, because showResources hands imageList to the
                // adapter and the lists are empty until collectFiles fills them.
                prepareResources();
                showResources();
                ToastUtil.makeText(this.context, StringResolver.getInstance().getString(IncludedCollectionDetailActivity.this.getApplicationContext(), R.string.common_message_complete_load), Toast.LENGTH_SHORT).show();
                return;
            }
            fileManager.deletePath(IncludedCollectionDetailActivity.tempPath);
            ToastUtil.makeText(this.context, StringResolver.getInstance().getString(this.context, R.string.common_error_task_interrupted2), Toast.LENGTH_SHORT).show();
            IncludedCollectionDetailActivity.this.finish();
        }

        /**
         * Deletes and recreates tempPath so no archive or folder from an earlier run is unpacked
         * again. It then downloads each listed file in order.
         */
        public void doWork() {
            HashMap params = new HashMap();
            fileManager.deletePath(IncludedCollectionDetailActivity.tempPath);
            fileManager.makeDirectories(IncludedCollectionDetailActivity.tempPath);
            ArrayList fileNames = new ArrayList();
            buildFileList(fileNames);
            int size = fileNames.size();
            for (int i = 0; i < size; i++) {
                String fileName = (String) fileNames.get(i);
                // Before each download, posts a DownloadProgressRunnable to the UI thread with the
                // file's index and the total count.
                IncludedCollectionDetailActivity.this.runOnUiThread(new DownloadProgressRunnable(this, i, size));
                // The same params map is reused for every request; file_name is overwritten on
                // each pass while shared_id stays the same.
                params.put("shared_id", IncludedCollectionDetailActivity.this.sharedId);
                params.put("file_name", fileName);
                this.succeeded = sendResourceFile(params, fileName);
                // Stops at the first failed download. succeeded stays false, so onSuccess deletes
                // tempPath and finishes instead of showing a partial set.
                if (!this.succeeded) {
                    break;
                }
            }
        }

        @Override
        public void onPreExecute() {
            super.onPreExecute();
            this.progressDialog = new ProgressDialog(IncludedCollectionDetailActivity.this);
            this.progressDialog.setMessage(StringResolver.getInstance().getString(IncludedCollectionDetailActivity.this.getApplicationContext(), R.string.progress_message_request));
            this.progressDialog.setIndeterminate(true);
            this.progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
            this.progressDialog.setCancelable(false);
            this.progressDialog.show();
            this.progressDialog.setOnCancelListener(new ProgressCancelListener(this));
        }

        @Override
        public void onProgressUpdate(String... values) {
            updateProgress(values);
        }

        /**
         * Turns bytes done over total into a whole percent for the dialog; 512 of 2048 gives 25.
         * The multiply happens in long, so large sizes do not overflow before the divide. total must
         * be non-zero.
         */
        public void reportProgress(long done, long total) {
            publishProgress(new String[]{String.valueOf((int) ((done * 100) / total))});
        }
    }

    /**
     * A single adapter shows all three kinds. category selects the view type for every row, and
     * setItems swaps in the list for the current tab.
     */
    public class ResourceListAdapter extends RecyclerView.Adapter<RecyclerView.ViewHolder> {
        /**
         * Tab index of the items shown: 0 is images, 1 is sounds, any other value is fonts. Tab
         * order (image, sound, font) differs from the fileSeq order (image, font, sound).
         * showResources and tab clicks keep this field in step with
         * CollectionTabAdapter.selectedTab.
         */
        public int category = -1;
        public ArrayList<? extends SelectableBean> items = new ArrayList<>();
        public int selectedCategory = -1;

        /**
         * Holds one font row. The checkbox and hidden icon are hidden, and the preview shows
         * placeholder text until bindFontHolder loads the typeface.
         */
        public class FontViewHolder extends RecyclerView.ViewHolder {
            public CardView card;
            public CheckBox checkBox;
            public ImageView hiddenIcon;
            public ImageView icon;
            public LinearLayout container;
            public TextView fileNameText;
            public TextView previewText;

            public FontViewHolder(View view) {
                super(view);
                this.card = (CardView) view.findViewById(R.id.cv_resource);
                this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                this.hiddenIcon = (ImageView) view.findViewById(R.id.img_hidden);
                this.hiddenIcon.setVisibility(View.GONE);
                this.icon = (ImageView) view.findViewById(R.id.img_icon);
                this.fileNameText = (TextView) view.findViewById(R.id.txt_font_filename);
                this.container = (LinearLayout) view.findViewById(R.id.layout_loading);
                this.previewText = (TextView) view.findViewById(R.id.txt_font_preview);
                // Placeholder text that bindFontHolder replaces with the sample text once the font
                // file loads. If the load throws, this text remains.
                this.previewText.setText(StringResolver.getInstance().getString(IncludedCollectionDetailActivity.this.getApplicationContext(), R.string.publish_step_last_label));
                this.checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * Holds one image row with its thumbnail, name and nine-patch badge. The selection
         * checkbox is hidden.
         */
        public class ImageViewHolder extends RecyclerView.ViewHolder {
            public ImageView icon;
            public ImageView ninePatchBadge;
            public TextView nameText;
            public LinearLayout container;
            public CheckBox checkBox;
            public ImageView thumbnail;

            public ImageViewHolder(View view) {
                super(view);
                this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                this.nameText = (TextView) view.findViewById(R.id.txt_image_filename);
                this.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail_image);
                this.icon = (ImageView) view.findViewById(R.id.img_icon);
                this.container = (LinearLayout) view.findViewById(R.id.layout_loading);
                this.ninePatchBadge = (ImageView) view.findViewById(R.id.img_ninepatch);
                this.checkBox.setVisibility(View.GONE);
            }
        }

        /**
         * Holds one sound row. Its play button click is handled by PlayButtonClickListener, which
         * receives this holder and the adapter.
         */
        public class SoundViewHolder extends RecyclerView.ViewHolder {
            public CardView card;
            public CheckBox checkBox;
            public ProgressBar progressBar;
            public TextView durationText;
            public ImageView icon;
            public TextView nameText;
            public LinearLayout container;
            public ImageView playButton;
            public TextView positionText;
            public ImageView thumbnail;

            public SoundViewHolder(View view) {
                super(view);
                this.card = (CardView) view.findViewById(R.id.cv_resource);
                this.checkBox = (CheckBox) view.findViewById(R.id.checkbox);
                this.thumbnail = (ImageView) view.findViewById(R.id.img_thumbnail);
                this.nameText = (TextView) view.findViewById(R.id.txt_sound_filename);
                this.playButton = (ImageView) view.findViewById(R.id.img_play_sound);
                this.icon = (ImageView) view.findViewById(R.id.img_icon);
                this.positionText = (TextView) view.findViewById(R.id.txt_sound_current_position);
                this.progressBar = (ProgressBar) view.findViewById(R.id.progressbar);
                this.durationText = (TextView) view.findViewById(R.id.txt_sound_duration);
                this.container = (LinearLayout) view.findViewById(R.id.layout_loading);
                this.checkBox.setVisibility(View.GONE);
                this.playButton.setOnClickListener(new PlayButtonClickListener(this, ResourceListAdapter.this));
            }
        }

        public ResourceListAdapter(RecyclerView recyclerView) {
        }

        /**
         * Builds the font's file path under tempPath/res_font, shows the name, and renders the
         * sample text in that font. The name shown always ends in ".ttf", whatever the actual
         * extension.
         */
        public void bindFontHolder(FontViewHolder fontViewHolder, int position) {
            ProjectResourceBean projectResourceBean = (ProjectResourceBean) this.items.get(position);
            StringBuilder sb = new StringBuilder();
            sb.append(IncludedCollectionDetailActivity.tempPath);
            sb.append(File.separator);
            sb.append("res_font");
            sb.append(File.separator);
            sb.append(projectResourceBean.resFullName);
            String fontPath = sb.toString();
            fontViewHolder.container.setVisibility(View.GONE);
            fontViewHolder.checkBox.setChecked(projectResourceBean.isSelected);
            fontViewHolder.fileNameText.setText(projectResourceBean.resName.concat(".ttf"));
            try {
                // If Typeface.createFromFile throws for a bad file, the catch prints the error and
                // the row keeps its placeholder text.
                fontViewHolder.previewText.setTypeface(Typeface.createFromFile(fontPath));
                fontViewHolder.previewText.setText(StringResolver.getInstance().getString(IncludedCollectionDetailActivity.this.getApplicationContext(), R.string.resource_font_sample));
            } catch (Exception e) {
                e.printStackTrace();
            }
        }

        /**
         * Builds the image path under tempPath/res_image and shows the nine-patch badge only for
         * nine-patch beans. Glide loads the file as a center-cropped bitmap into ThumbnailTarget,
         * falling back to default_image on error.
         */
        public void bindImageHolder(ImageViewHolder imageViewHolder, int position) {
            ProjectResourceBean projectResourceBean = (ProjectResourceBean) this.items.get(position);
            StringBuilder sb = new StringBuilder();
            sb.append(IncludedCollectionDetailActivity.tempPath);
            sb.append(File.separator);
            sb.append("res_image");
            sb.append(File.separator);
            sb.append(projectResourceBean.resFullName);
            String imagePath = sb.toString();
            imageViewHolder.container.setVisibility(View.GONE);
            if (projectResourceBean.isNinePatch()) {
                imageViewHolder.ninePatchBadge.setVisibility(View.VISIBLE);
            } else {
                imageViewHolder.ninePatchBadge.setVisibility(View.GONE);
            }
            Glide.with(IncludedCollectionDetailActivity.this.getApplicationContext()).load(imagePath).asBitmap().centerCrop().error(R.drawable.default_image).into(new ThumbnailTarget(this, imageViewHolder.thumbnail));
            imageViewHolder.nameText.setText(((ProjectResourceBean) this.items.get(position)).resName);
        }

        /**
         * Builds the sound path under tempPath/res_sound, loads album art, and fills position,
         * duration, play icon and progress from the bean. Durations are in milliseconds and are
         * shown as minutes:seconds. For example, 125000 ms becomes 125 s and then "2:05".
         */
        public void bindSoundHolder(SoundViewHolder soundViewHolder, int position) {
            ProjectResourceBean projectResourceBean = (ProjectResourceBean) this.items.get(position);
            StringBuilder sb = new StringBuilder();
            sb.append(IncludedCollectionDetailActivity.tempPath);
            sb.append(File.separator);
            sb.append("res_sound");
            sb.append(File.separator);
            sb.append(projectResourceBean.resFullName);
            String soundPath = sb.toString();
            IncludedCollectionDetailActivity.this.loadAlbumArt(soundPath, soundViewHolder.thumbnail);
            soundViewHolder.thumbnail.setVisibility(View.VISIBLE);
            soundViewHolder.container.setVisibility(View.GONE);
            int positionSeconds = ((ProjectResourceBean) this.items.get(position)).curSoundPosition / 1000;
            // A duration of 0 means it has not been read yet. The file is read once here and the
            // value is cached on the bean for later binds.
            if (projectResourceBean.totalSoundDuration == 0) {
                projectResourceBean.totalSoundDuration = IncludedCollectionDetailActivity.this.readDuration(soundPath);
            }
            int durationSeconds = projectResourceBean.totalSoundDuration / 1000;
            soundViewHolder.positionText.setText(String.format("%d:%02d", positionSeconds / 60, positionSeconds % 60));
            soundViewHolder.durationText.setText(String.format("%d:%02d", durationSeconds / 60, durationSeconds % 60));
            soundViewHolder.checkBox.setChecked(projectResourceBean.isSelected);
            soundViewHolder.nameText.setText(projectResourceBean.resName);
            // The pause icon appears only when this row is playingIndex and the player exists and
            // is playing. Every other case shows play.
            if (IncludedCollectionDetailActivity.this.playingIndex != position) {
                soundViewHolder.playButton.setImageResource(R.drawable.ic_resource_play_36dp);
            } else if (IncludedCollectionDetailActivity.this.mediaPlayer == null || !IncludedCollectionDetailActivity.this.mediaPlayer.isPlaying()) {
                soundViewHolder.playButton.setImageResource(R.drawable.ic_resource_play_36dp);
            } else {
                soundViewHolder.playButton.setImageResource(R.drawable.ic_resource_pause_36dp);
            }
            // The bar counts tenths of a second, matching the 100 ms timer tick. For example, a
            // 125000 ms sound gives max 1250, and a saved position of 50000 ms gives progress 500.
            soundViewHolder.progressBar.setMax(projectResourceBean.totalSoundDuration / 100);
            soundViewHolder.progressBar.setProgress(projectResourceBean.curSoundPosition / 100);
        }

        public int getItemCount() {
            return this.items.size();
        }

        /**
         * The view type follows category alone: 0 gives the image type, 1 the sound type, and
         * anything else, including the initial -1, the font type.
         */
        public int getItemViewType(int position) {
            if (this.category == 0) {
                return 0;
            }
            return 1 == this.category ? 1 : 2;
        }

        @Override
        public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            if (viewType == 0) {
                return new ImageViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.included_collection_detail_image_item, viewGroup, false));
            } else if (viewType == 1) {
                return new SoundViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.included_collection_detail_sound_item, viewGroup, false));
            } else {
                return new FontViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.included_collection_detail_font_item, viewGroup, false));
            }
        }

        /**
         * Casts by the holder's recorded view type. Because every holder is built from that same
         * type in onCreateViewHolder, each cast matches its holder.
         */
        public void onBindViewHolder(RecyclerView.ViewHolder viewHolder, int position) {
            int viewType = viewHolder.getItemViewType();
            if (viewType == 0) {
                bindImageHolder((ImageViewHolder) viewHolder, position);
            } else if (viewType == 1) {
                bindSoundHolder((SoundViewHolder) viewHolder, position);
            } else if (viewType == 2) {
                bindFontHolder((FontViewHolder) viewHolder, position);
            }
        }

        /**
         * Keeps the given list itself rather than a copy, and shows the empty view when the list
         * has no items. Callers must still call notifyDataSetChanged for the rows to redraw.
         */
        public void setItems(ArrayList<? extends SelectableBean> resources) {
            this.items = resources;
            if (resources.size() <= 0) {
                IncludedCollectionDetailActivity.this.emptyView.setVisibility(View.VISIBLE);
            } else {
                IncludedCollectionDetailActivity.this.emptyView.setVisibility(View.GONE);
            }
        }
    }

    /**
     * Provides the vertical tab list with one row per category, up to categoryCount. selectedTab
     * decides which tab is highlighted and which list the resource adapter shows.
     */
    public class CollectionTabAdapter extends RecyclerView.Adapter<CollectionTabAdapter.CategoryViewHolder> {
        /**
         * Stays -1, so no tab is highlighted, until showResources selects tab 0 after loading.
         */
        public int selectedTab = -1;

        public class CategoryViewHolder extends RecyclerView.ViewHolder implements View.OnClickListener {
            public ImageView icon;
            public View selectedIndicator;
            public TextView title;

            public CategoryViewHolder(View view) {
                super(view);
                this.icon = (ImageView) view.findViewById(R.id.iv_icon);
                this.title = (TextView) view.findViewById(R.id.txt_tab_title);
                this.selectedIndicator = view.findViewById(R.id.v_indicator);
                view.setOnClickListener(this);
            }

            /**
             * Ignores fast repeat taps, taps on a holder with no adapter position, and taps on the
             * tab already selected. Otherwise it moves the highlight and switches the resource
             * list to the new category.
             */
            public void onClick(View view) {
                if (!ClickGuard.isDoubleClick() && getAdapterPosition() != -1 && getAdapterPosition() != CollectionTabAdapter.this.selectedTab) {
                    // Tab 1 is sounds. Leaving it stops playback, so no sound keeps playing behind
                    // the image or font list.
                    if (CollectionTabAdapter.this.selectedTab == 1) {
                        IncludedCollectionDetailActivity.this.stopPlayback(IncludedCollectionDetailActivity.this.soundList);
                    }
                    // The old tab is notified before selectedTab changes and the new one after, so
                    // both rows rebind with their correct highlight.
                    CollectionTabAdapter.this.notifyItemChanged(CollectionTabAdapter.this.selectedTab);
                    CollectionTabAdapter.this.selectedTab = getAdapterPosition();
                    CollectionTabAdapter.this.notifyItemChanged(CollectionTabAdapter.this.selectedTab);
                    // Clears the child views before the view type changes, because all rows switch
                    // between image, sound and font layouts at once.
                    IncludedCollectionDetailActivity.this.resourceRecycler.removeAllViews();
                    IncludedCollectionDetailActivity.this.resourceAdapter.category = CollectionTabAdapter.this.selectedTab;
                    if (IncludedCollectionDetailActivity.this.resourceAdapter.category == 0) {
                        IncludedCollectionDetailActivity.this.resourceAdapter.setItems(IncludedCollectionDetailActivity.this.imageList);
                    } else if (IncludedCollectionDetailActivity.this.resourceAdapter.category == 1) {
                        IncludedCollectionDetailActivity.this.resourceAdapter.setItems(IncludedCollectionDetailActivity.this.soundList);
                    } else {
                        IncludedCollectionDetailActivity.this.resourceAdapter.setItems(IncludedCollectionDetailActivity.this.fontList);
                    }
                    // Images use a grid sized by calculateSpanCount, while sounds and fonts use a
                    // vertical list. onConfigurationChanged relies on this when it casts to
                    // GridLayoutManager.
                    if (IncludedCollectionDetailActivity.this.resourceAdapter.category == 0) {
                        IncludedCollectionDetailActivity.this.resourceRecycler.setLayoutManager(new GridLayoutManager(IncludedCollectionDetailActivity.this.getApplicationContext(), IncludedCollectionDetailActivity.this.calculateSpanCount()));
                    } else {
                        IncludedCollectionDetailActivity.this.resourceRecycler.setLayoutManager(new LinearLayoutManager(IncludedCollectionDetailActivity.this.getApplicationContext(), RecyclerView.VERTICAL, false));
                    }
                    IncludedCollectionDetailActivity.this.resourceAdapter.notifyDataSetChanged();
                }
            }
        }

        public CollectionTabAdapter() {
        }

        public int getItemCount() {
            return IncludedCollectionDetailActivity.this.categoryCount;
        }

        @Override
        public CategoryViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
            return new CategoryViewHolder(LayoutInflater.from(viewGroup.getContext()).inflate(R.layout.included_collection_detail_tab_item, viewGroup, false));
        }

        @Override
        public void onBindViewHolder(CategoryViewHolder categoryViewHolder, int position) {
            Context context = IncludedCollectionDetailActivity.this.getApplicationContext();
            categoryViewHolder.title.setText(getCategoryTitle(context, position));
            categoryViewHolder.icon.setImageResource(IncludedCollectionDetailActivity.getCategoryIconRes(position));
            if (this.selectedTab == position) {
                ViewPropertyAnimatorCompat grow = ViewCompat.animate(categoryViewHolder.icon);
                grow.scaleX(1.0f);
                grow.scaleY(1.0f);
                grow.setDuration(300L);
                grow.setInterpolator(new AccelerateInterpolator());
                grow.start();
                ViewPropertyAnimatorCompat growAgain = ViewCompat.animate(categoryViewHolder.icon);
                growAgain.scaleX(1.0f);
                growAgain.scaleY(1.0f);
                growAgain.setDuration(300L);
                growAgain.setInterpolator(new AccelerateInterpolator());
                growAgain.start();
                categoryViewHolder.selectedIndicator.setVisibility(View.VISIBLE);
                ColorMatrix colorMatrix = new ColorMatrix();
                // A saturation of 1 leaves the icon's colors unchanged, while the 0 used in the
                // other branch renders it in gray.
                colorMatrix.setSaturation(1.0f);
                categoryViewHolder.icon.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
                return;
            }
            ViewPropertyAnimatorCompat shrink = ViewCompat.animate(categoryViewHolder.icon);
            shrink.scaleX(0.8f);
            shrink.scaleY(0.8f);
            shrink.setDuration(300L);
            shrink.setInterpolator(new DecelerateInterpolator());
            shrink.start();
            ViewPropertyAnimatorCompat shrinkAgain = ViewCompat.animate(categoryViewHolder.icon);
            shrinkAgain.scaleX(0.8f);
            shrinkAgain.scaleY(0.8f);
            shrinkAgain.setDuration(300L);
            shrinkAgain.setInterpolator(new DecelerateInterpolator());
            shrinkAgain.start();
            categoryViewHolder.selectedIndicator.setVisibility(View.GONE);
            ColorMatrix colorMatrix = new ColorMatrix();
            colorMatrix.setSaturation(0.0f);
            categoryViewHolder.icon.setColorFilter(new ColorMatrixColorFilter(colorMatrix));
        }
    }

    /**
     * Returns the tab label from the same index mapping as the tabs: 0 is image, 1 is sound, and
     * any other index is font. Each branch appends the resolved string to an empty prefix.
     */
    public static String getCategoryTitle(Context context, int index) {
        String title = "";
        if (index == 0) {
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            sb.append(StringResolver.getInstance().getString(context, R.string.design_library_resource_image));
            title = sb.toString();
        } else if (index == 1) {
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            sb.append(StringResolver.getInstance().getString(context, R.string.design_library_resource_sound));
            title = sb.toString();
        } else {
            StringBuilder sb = new StringBuilder();
            sb.append(title);
            sb.append(StringResolver.getInstance().getString(context, R.string.design_library_resource_font));
            title = sb.toString();
        }
        return title;
    }

    /**
     * Puts the screen on the image tab after loading. It sets the category, hands over imageList,
     * installs the grid, selects tab 0, and refreshes both adapters so tabs and rows redraw
     * together.
     */
    public final void showResources() {
        this.resourceAdapter.category = 0;
        this.resourceAdapter.setItems(this.imageList);
        this.resourceRecycler.setLayoutManager(new GridLayoutManager(getApplicationContext(), calculateSpanCount()));
        this.categoryAdapter.selectedTab = 0;
        this.categoryAdapter.notifyDataSetChanged();
        this.resourceAdapter.notifyDataSetChanged();
    }

    /**
     * Tapping the row that is already playing pauses it or resumes it. Tapping another row stops
     * and releases the old player, resets the previous row's position to 0, and prepares a new
     * player for the tapped sound.
     */
    public final void togglePlayback(ArrayList<? extends SelectableBean> sounds, int position) {
        // When the same row is tapped but mediaPlayer is null, neither branch runs and the tap
        // does nothing.
        if (this.playingIndex == position) {
            if (this.mediaPlayer != null) {
                if (this.mediaPlayer.isPlaying()) {
                    this.progressTimer.cancel();
                    this.mediaPlayer.pause();
                    ((ProjectResourceBean) sounds.get(this.playingIndex)).curSoundPosition = this.mediaPlayer.getCurrentPosition();
                    this.resourceAdapter.notifyItemChanged(this.playingIndex);
                    return;
                }
                this.mediaPlayer.start();
                startProgressTimer(position);
                // A resume restarts the timer from the player's current position, and refreshing
                // every row updates the play and pause icons.
                this.resourceAdapter.notifyDataSetChanged();
            }
            return;
        }
        if (this.mediaPlayer != null) {
            if (this.mediaPlayer.isPlaying()) {
                this.progressTimer.cancel();
                this.mediaPlayer.pause();
            }
            // The old player is released in both cases, whether it was playing or already paused,
            // before a new one replaces it.
            this.mediaPlayer.release();
        }
        // The previous row's position is cleared before lastSoundIndex is overwritten; otherwise
        // that row would keep showing a stale time.
        if (this.lastSoundIndex != -1) {
            ((ProjectResourceBean) sounds.get(this.lastSoundIndex)).curSoundPosition = 0;
            this.resourceAdapter.notifyItemChanged(this.lastSoundIndex);
        }
        this.playingIndex = position;
        this.lastSoundIndex = position;
        this.resourceAdapter.notifyItemChanged(this.playingIndex);
        // The new player gets SoundPreparedListener with the row's position and
        // SoundCompletionListener with the list. prepare() then runs synchronously on the built
        // path.
        this.mediaPlayer = new MediaPlayer();
        // Sounds play on the music stream.
        this.mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
        this.mediaPlayer.setOnPreparedListener(new SoundPreparedListener(this, position));
        this.mediaPlayer.setOnCompletionListener(new SoundCompletionListener(this, sounds));
        try {
            StringBuilder sb = new StringBuilder();
            sb.append(tempPath);
            sb.append(File.separator);
            sb.append("res_sound");
            sb.append(File.separator);
            sb.append(((ProjectResourceBean) sounds.get(this.playingIndex)).resFullName);
            this.mediaPlayer.setDataSource(sb.toString());
            this.mediaPlayer.prepare();
        } catch (Exception e) {
            // If setting the source or preparing fails, playingIndex goes back to -1, so no row
            // shows itself as playing.
            this.playingIndex = -1;
            this.resourceAdapter.notifyItemChanged(this.playingIndex);
            e.printStackTrace();
        }
    }

    /**
     * Converts the screen width to dp, allows one column per 100 dp, and gives up one column when
     * more than two fit. For example, 1080 px at density 2.625 is 411 dp, which allows 4 columns
     * and returns 3. At 250 dp it returns 2.
     */
    public final int calculateSpanCount() {
        int columns = (int) (getResources().getDisplayMetrics().widthPixels / getResources().getDisplayMetrics().density) / 100;
        return columns > 2 ? columns - 1 : columns;
    }

    /**
     * Uses the same index mapping as getCategoryTitle: 0 is image, 1 is sound, and anything else
     * is font.
     */
    public static int getCategoryIconRes(int index) {
        return index == 0 ? R.drawable.ic_resource_library_image_white : index == 1 ? R.drawable.ic_resource_library_sound_white : R.drawable.ic_resource_library_font_white;
    }

    /**
     * bindSoundHolder calls this once per bean and caches the result in totalSoundDuration. The
     * retriever is released whether or not a duration was found.
     */
    public final int readDuration(String path) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        // The duration is in milliseconds. If the file carries no duration, extractMetadata
        // yields null and Long.parseLong throws.
        int duration = (int) Long.parseLong(mediaMetadataRetriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_DURATION));
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return duration;
    }

    /**
     * Each start builds a new Timer, because the previous one may have been cancelled. The task
     * first runs after 100 ms and then every 100 ms, matching the tenth-of-a-second units of the
     * progress bar.
     */
    public final void startProgressTimer(int index) {
        this.progressTimer = new Timer();
        this.progressTask = new SoundProgressTask(this, index);
        this.progressTimer.schedule(this.progressTask, 100, 100);
    }

    /**
     * Shows the sound's embedded cover art through Glide into AlbumArtTarget, or the loose_file
     * icon on the sound background when the file has none. The retriever is released in both
     * cases.
     */
    public void loadAlbumArt(String path, ImageView imageView) {
        MediaMetadataRetriever mediaMetadataRetriever = new MediaMetadataRetriever();
        mediaMetadataRetriever.setDataSource(path);
        if (mediaMetadataRetriever.getEmbeddedPicture() != null) {
            Glide.with(getApplicationContext()).load(mediaMetadataRetriever.getEmbeddedPicture()).centerCrop().into(new AlbumArtTarget(this, imageView));
        } else {
            imageView.setImageResource(R.drawable.loose_file);
            imageView.setBackgroundResource(R.drawable.bg_sound_thumbnail);
        }
        try {
            mediaMetadataRetriever.release();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    /**
     * Cancels the timer, and if a row was playing, resets its position and clears both indices. It
     * pauses the player but does not release it, so onDestroy still releases it afterwards.
     */
    public void stopPlayback(ArrayList<ProjectResourceBean> sounds) {
        this.progressTimer.cancel();
        if (this.playingIndex != -1) {
            sounds.get(this.playingIndex).curSoundPosition = 0;
            this.playingIndex = -1;
            this.lastSoundIndex = -1;
            this.resourceAdapter.notifyDataSetChanged();
        }
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
        }
    }

    /**
     * Deletes tempPath before closing, so every exit through finish, including failures and the
     * no-network case, removes the downloaded files.
     */
    @Override
    public void finish() {
        this.fileManager.deletePath(tempPath);
        super.finish();
    }

    @Override
    public void onBackPressed() {
        // finish runs first so the temporary files are deleted before the default back handling
        // runs.
        finish();
        super.onBackPressed();
    }

    /**
     * Only the image grid depends on screen width, so only category 0 recalculates its span count.
     * The cast holds because category 0 always comes with a GridLayoutManager.
     */
    @Override
    public void onConfigurationChanged(Configuration configuration) {
        super.onConfigurationChanged(configuration);
        if (this.resourceAdapter.category == 0) {
            ((GridLayoutManager) this.resourceRecycler.getLayoutManager()).setSpanCount(calculateSpanCount());
            this.resourceRecycler.requestLayout();
        }
    }

    /**
     * Reads the three extras and reduces the tabs to one for collectionType 0. It then sets up the
     * toolbar, empty view, tab list and resource list. Downloading waits until onPostCreate.
     */
    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        setContentView(R.layout.included_collection_detail_activity);
        this.sharedId = getIntent().getIntExtra("shared_id", -1);
        this.collectionType = getIntent().getIntExtra("collection_type", 0);
        this.fileSeq = getIntent().getStringExtra("file_seq");
        if (this.collectionType == 0) {
            this.categoryCount = 1;
        }
        this.toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(this.toolbar);
        // The app bar is hidden.
        findViewById(R.id.lay_appbar).setVisibility(View.GONE);
        getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_actionbar_title_resource));
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setDisplayShowHomeEnabled(true);
        this.toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
        this.emptyView = (TextView) findViewById(R.id.txt_loading);
        this.emptyView.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.design_resource_sound_empty_message));
        this.categoryList = (RecyclerView) findViewById(R.id.recycler_tab);
        this.categoryList.setHasFixedSize(true);
        this.categoryList.setLayoutManager(new LinearLayoutManager(getApplicationContext(), RecyclerView.VERTICAL, false));
        ((SimpleItemAnimator) this.categoryList.getItemAnimator()).setSupportsChangeAnimations(false);
        this.categoryAdapter = new CollectionTabAdapter();
        this.categoryList.setAdapter(this.categoryAdapter);
        this.resourceRecycler = (RecyclerView) findViewById(R.id.recycler_resource);
        this.resourceRecycler.setHasFixedSize(true);
        this.resourceAdapter = new ResourceListAdapter(this.resourceRecycler);
        this.resourceRecycler.setAdapter(this.resourceAdapter);
    }

    /**
     * stopPlayback pauses the player and clears the playing row. The player is then released,
     * because stopPlayback leaves it allocated.
     */
    @Override
    public void onDestroy() {
        stopPlayback(this.soundList);
        if (this.mediaPlayer != null) {
            this.mediaPlayer.release();
        }
        super.onDestroy();
    }

    /**
     * Pauses a playing sound, stops the timer and saves the position on the playing row. Nothing
     * resumes automatically, so the user taps play again.
     */
    @Override
    public void onPause() {
        super.onPause();
        if (this.mediaPlayer != null && this.mediaPlayer.isPlaying()) {
            this.mediaPlayer.pause();
            this.progressTimer.cancel();
            ((ProjectResourceBean) this.soundList.get(this.playingIndex)).curSoundPosition = this.mediaPlayer.getCurrentPosition();
        }
    }

    /**
     * Without a network connection it shows a toast and closes the screen. Otherwise it starts the
     * download task with the application context.
     */
    @Override
    public void onPostCreate(Bundle bundle) {
        super.onPostCreate(bundle);
        if (!NetworkUtil.isNetworkAvailable(getApplicationContext())) {
            ToastUtil.makeText(getApplicationContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.common_error_network), Toast.LENGTH_LONG).show();
            finish();
            return;
        }
        ResourceDownloadTask downloadTask = new ResourceDownloadTask(getApplicationContext());
        downloadTask.execute(new Void[0]);
    }

    /**
     * Redraws the playing row when the screen returns, so its icon reflects the pause onPause
     * applied.
     */
    @Override
    public void onResume() {
        super.onResume();
        if (this.resourceAdapter != null) {
            this.resourceAdapter.notifyItemChanged(this.playingIndex);
        }
    }
}
