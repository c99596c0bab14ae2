// Build placeholder, not the screen: the real SharedBlocksDetailActivity (001_sketch) is still on the pom's exclude list,
// and the bookmark list names it. The issue that brings that screen in deletes this file. It lies
// outside its package folder, since the exclude list would leave it out there too.
package com.lanvalio.sketch.shared.blocks;

public class SharedBlocksDetailActivity extends android.app.Activity {
}
