// TEMP placeholder
// Kept outside its package folder on purpose: the real file of this class is on the pom's exclude
// list, and javac would compile that excluded file implicitly if it looked the class up by path.
package com.lanvalio.sketch.shared.moreblocks;

public class SharedMoreBlocksDetailActivity extends android.app.Activity {}
