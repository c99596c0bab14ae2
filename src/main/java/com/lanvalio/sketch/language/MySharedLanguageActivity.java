/*
 * Lists the language files shared under the logged-in user id, fetched from the server, and
 * handles uploading, opening, modifying, downloading, importing and deleting them. loadLanguages
 * needs permission 403 and a network before it starts LoadLanguageTask, whose doWork stores the
 * server list and whose onSuccess rebuilds languageList, which the inner Adapter reads on every
 * bind. Child screens started with request codes 404 and 406 report back through onActivityResult,
 * where RESULT_OK sets listChanged and reloads, and onBackPressed passes RESULT_OK on to the
 * caller. DownloadLanguageTask saves a file and hands it to importLanguageFile, while
 * DeleteLanguageTask removes an entry and fetches the list again.
 */
package com.lanvalio.sketch.language;

import a.a.a.AdConfig;
import a.a.a.AppDialog;
import app.common.util.DialogViewInflater;
import sketch.common.core.LanguageDialogCloseListener;
import a.a.a.FileUtil;
import a.a.a.FileDownloader;
import sketch.common.core.ItemButtonClickListener;
import sketch.common.core.LanguageRowClickListener;
import sketch.common.core.ItemMoreClickListener;
import app.common.util.MapValueReader;
import sketch.common.core.NavigationClickListener;
import app.common.util.NetworkUtil;
import app.common.util.CountFormatter;
import a.a.a.ProgressCallback;
import sketch.common.core.ProgressCancelListener;
import sketch.common.core.ProgressRunnable;
import a.a.a.ProgressTask;
import sketch.common.core.LanguageRefreshListener;
import a.a.a.ServerApi;
import sketch.common.core.LanguageRetryListener;
import app.common.util.StringResolver;
import app.common.util.ToastUtil;
import sketch.common.core.UploadConfirmListener;
import sketch.common.core.XmlParser;

import android.app.ProgressDialog;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.widget.Toolbar;
import androidx.coordinatorlayout.widget.CoordinatorLayout;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.airbnb.lottie.LottieAnimationView;
import com.lanvalio.sketch.R;
import com.lanvalio.sketch.lib.base.BasePermissionAppCompatActivity;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.snackbar.BaseTransientBottomBar;
import com.google.android.material.snackbar.Snackbar;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

/**
 * The activity is its own click listener for the add button and the retry button, and onClick
 * tells them apart by view id.
 */
public class MySharedLanguageActivity extends BasePermissionAppCompatActivity implements View.OnClickListener {
  public FloatingActionButton addButton;
  public CoordinatorLayout coordinatorLayout;
  public TextView emptyText;
  public LinearLayout emptyLayout;
  /**
   * Holds one HashMap per shared language as returned by the server; LoadLanguageTask.onSuccess
   * swaps in a new list, so code must read this field each time rather than keep a reference to an
   * old list.
   */
  public List<Object> languageList = new ArrayList<>();
  public LinearLayout progressLayout;
  public RecyclerView recyclerView;
  public Button retryButton;
  public Snackbar snackbar;
  public SwipeRefreshLayout swipeRefreshLayout;
  public Toolbar toolbar;
  // Set once a language was uploaded or changed, so the caller gets RESULT_OK
  public boolean listChanged = false;
  public LottieAnimationView loadingAnimation;

  /**
   * uploadType and data are only passed through to UploadConfirmListener; the add button calls
   * this with 0 and null. The dialog body shows the local language file path that onClick has
   * already checked exists.
   */
  public final void showUploadDialog(int uploadType, HashMap<String, Object> data) {
    AppDialog dialog = new AppDialog(this);
    dialog.setIcon(R.drawable.icon_upload);
    dialog.setTitle("Upload");
    View dialogView = DialogViewInflater
      .inflate(getApplicationContext(), R.layout.dialog_show_message);
    TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
    ImageView titleIcon = dialogView.findViewById(R.id.iv_title_icon);
    TextView dialogMessage = dialogView.findViewById(R.id.tv_message);
    dialogTitle.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_Language_files));
    titleIcon.setImageResource(R.drawable.ic_dialog_file);
    dialogMessage.setText(AdConfig.getLanguageFilePath());
    dialog.setView(dialogView);
    dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_upload), new UploadConfirmListener(this, uploadType, data, dialog));
    dialog.setNegativeButton(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_cancel), new LanguageDialogCloseListener(this, dialog));
    dialog.show();
  }

  /**
   * Request code 404 is shared with modification, so onActivityResult treats a finished upload and
   * a finished edit the same way: it marks the list changed and reloads.
   */
  public final void openLanguageUpload(String xmlVersion, String xmlLanguageCode) {
    Intent targetIntent = new Intent(getApplicationContext(), LanguageUploadActivity.class);
    targetIntent.putExtra("xmlversion", xmlVersion);
    targetIntent.putExtra("xmllanguagecode", xmlLanguageCode);
    startActivityForResult(targetIntent, 404);
  }

  /**
   * The user_id and language_code extras are read from the row map; a RESULT_OK under 406 makes
   * onActivityResult reload the list.
   */
  public final void openLanguageDetail(HashMap<String, Object> item) {
    Intent targetIntent = new Intent(getApplicationContext(), LanguageDetailActivity.class);
    targetIntent.putExtra("user_id", MapValueReader.getInt(item, "user_id"));
    targetIntent.putExtra("language_code", MapValueReader.getString(item, "language_code"));
    startActivityForResult(targetIntent, 406);
  }

  /**
   * Checks run in a fixed order and the first failing one shows its error and stops. The emptiness
   * checks use the raw strings and the length check uses the trimmed version, so "   " passes the
   * first checks (trimmed length 0), and " abcdefghijk " fails (trimmed length 11 > 10).
   */
  public final void validateAndOpenLanguageModify(HashMap<String, Object> item, String version, String languageCode) {
    if (version.isEmpty() && languageCode.isEmpty()) {
      showErrorDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_No_name_and_version_code_Please_enter_your_name_if_you_want_to_share));
      return;
    }
    if (version.isEmpty()) {
      showErrorDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_No_version_Please_enter_your_version));
      return;
    }
    if (version.trim().length() > 10) {
      showErrorDialog(StringResolver.getInstance().getFormattedString(getApplicationContext(), R.string.language_Please_enter_less_than_10_words_for_version, 10));
      return;
    }
    if (languageCode.isEmpty()) {
      showErrorDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_No_language_code_Please_enter_your_language_code));
      return;
    }
    // The entered code must equal the row's own language_code exactly; for example "ko" entered
    // against a row with code "ko" passes, while "KO" fails because equals is case-sensitive.
    if (!languageCode.equals(MapValueReader.getString(item, "language_code"))) {
      showErrorDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_Failed_to_load_XML_Please_check_the_language_code));
      return;
    }
    // Both the row's identity (user_id, language_code) and the entered version and code go to the
    // modify screen, which returns under request code 404 like an upload.
    Intent targetIntent = new Intent(this.getApplicationContext(), LanguageModifyActivity.class);
    targetIntent.putExtra("user_id", MapValueReader.getInt(item, "user_id"));
    targetIntent.putExtra("language_code", MapValueReader.getString(item, "language_code"));
    targetIntent.putExtra("xmlversion", version);
    targetIntent.putExtra("xmllanguagecode", languageCode);
    startActivityForResult(targetIntent, 404);
  }

  /**
   * Converts a downloaded file in place: the parsed text replaces the file's content at the same
   * path.
   */
  public final void importLanguageFile(String filePath) {
    FileUtil fileUtil = new FileUtil();
    XmlParser xmlParser = new XmlParser();
    File languageFile = new File(filePath);
    if (!languageFile.exists()) {
      ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(getApplicationContext(), R.string.download_download_fail), Toast.LENGTH_SHORT).show();
    }
    try {
      // The file is read, run through XmlParser.parse and written back to the same path; the
      // success dialog appears only if all three steps finish without throwing, else the error
      // dialog.
      fileUtil.writeText(filePath, xmlParser.parse(fileUtil.readFile(filePath)));
      showImportSuccessDialog(filePath);
    } catch (Exception e) {
      showErrorDialog(StringResolver.getInstance().getString(getApplicationContext(), R.string.download_download_fail));
    }
  }

  /**
   * A single-button error dialog; LanguageDialogCloseListener is given the dialog so the OK button
   * can close it.
   */
  public final void showErrorDialog(String message) {
    AppDialog dialog = new AppDialog(this);
    dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_error));
    dialog.setIcon(R.drawable.warning_96);
    dialog.setMessage(message);
    dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_ok), new LanguageDialogCloseListener(this, dialog));
    dialog.show();
  }

  /**
   * The message is the path with the root path cut off the front; for example a root of
   * "/sdcard/sk" (length 10) and a file "/sdcard/sk/lang/a.xml" show "/lang/a.xml". A filePath
   * shorter than the root path makes substring throw.
   */
  public final void showImportSuccessDialog(String filePath) {
    String messageText = filePath.substring(AdConfig.getRootPath().length());
    String titleText = StringResolver.getInstance().getString(getApplicationContext(), R.string.language_File_is_downloaded_and_imported);
    AppDialog dialog = new AppDialog(this);
    dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_info));
    dialog.setIcon(R.drawable.icon_upload);
    View dialogView = DialogViewInflater
      .inflate(getApplicationContext(), R.layout.dialog_show_message);
    TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
    ImageView titleIcon = dialogView.findViewById(R.id.iv_title_icon);
    TextView dialogMessage = dialogView.findViewById(R.id.tv_message);
    dialogTitle.setText(titleText);
    titleIcon.setImageResource(R.drawable.ic_dialog_file);
    dialogMessage.setText(messageText);
    dialog.setView(dialogView);
    dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_ok), new LanguageDialogCloseListener(this, dialog));
    dialog.show();
  }

  /**
   * The snackbar is dismissed first so the retry prompt from an earlier denial does not stay on
   * screen. Code 403 only reloads; code 404 also repeats the add-button click, which checks 404
   * again and then opens the upload or file-not-found dialog.
   */
  public void onPermissionGranted(int requestCode) {
    dismissSnackbar();
    if (requestCode == 403) {
      loadLanguages();
    } else if (requestCode == 404) {
      loadLanguages();
      addButton.performClick();
    }
  }

  /**
   * The "package:" URI opens this app's own details page; the settings screen's result returns to
   * onActivityResult under the requestCode given here.
   */
  public void openAppSettings(int requestCode) {
    Intent openAppSettingsIntent = new Intent("android.settings.APPLICATION_DETAILS_SETTINGS");
    openAppSettingsIntent.setData(Uri.parse("package:" + getApplicationContext().getPackageName()));
    startActivityForResult(openAppSettingsIntent, requestCode);
  }

  /**
   * A temporary denial and a permanent one get the same indefinite retry snackbar.
   */
  public void onPermissionDenied() {
    showRetrySnackbar();
  }

  public void onPermissionDeniedForGood() {
    showRetrySnackbar();
  }

  /**
   * Safe to call when no snackbar has been made yet, since snackbar starts as null.
   */
  public void dismissSnackbar() {
    if (snackbar != null && snackbar.isShown()) {
      snackbar.dismiss();
    }
  }

  /**
   * Must run before loadLanguages, which uses emptyLayout, progressLayout, loadingAnimation,
   * recyclerView and emptyText without null checks; onCreate calls this and onPostCreate calls
   * loadLanguages afterwards.
   */
  public final void initViews() {
    coordinatorLayout = findViewById(R.id.activity_main_coordinatorlayout);
    toolbar = findViewById(R.id.toolbar);
    setSupportActionBar(toolbar);
    getSupportActionBar().setDisplayShowHomeEnabled(true);
    getSupportActionBar().setDisplayHomeAsUpEnabled(true);
    // The layout's own title view is hidden because the action bar title set just below is used
    // instead.
    findViewById(R.id.tv_toolbar_title).setVisibility(View.GONE);

    getSupportActionBar().setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_My_shared_languages));
    toolbar.setNavigationOnClickListener(new NavigationClickListener(this));
    // The loading_retry layout acts as the no-network and failed-load view; its button calls
    // loadLanguages again through onClick.
    emptyLayout = findViewById(R.id.loading_retry);
    TextView retryDescription = findViewById(R.id.loading_retry_description);
    retryDescription.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_No_shared_languages));
    retryButton = findViewById(R.id.loading_retry_button);
    retryButton.setText(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_retry));
    retryButton.setOnClickListener(this);
    swipeRefreshLayout = findViewById(R.id.swipe_container);
    swipeRefreshLayout.setColorSchemeResources(R.color.gplus_color_4);
    swipeRefreshLayout.setProgressBackgroundColorSchemeResource(R.color.color_grey_50);
    swipeRefreshLayout.setOnRefreshListener(new LanguageRefreshListener(this));
    addButton = findViewById(R.id.fab);
    addButton.setOnClickListener(this);
    recyclerView = findViewById(R.id.recyclerview);
    // The adapter is set once here and reads languageList on each bind, so reloads only need
    // notifyDataSetChanged and never a new adapter.
    recyclerView.setHasFixedSize(true);
    LinearLayoutManager rvLayoutManager = new LinearLayoutManager(getBaseContext());
    recyclerView.setLayoutManager(rvLayoutManager);
    recyclerView.setAdapter(new Adapter());
    progressLayout = findViewById(R.id.loading_progress);
    progressLayout.setVisibility(View.GONE);
    loadingAnimation = findViewById(R.id.lottie_animation_view);
    emptyText = findViewById(R.id.empty_text);
    emptyText.setText(StringResolver.getInstance().getString(this, R.string.language_Please_click_on_the_button_at_the_bottom_right_of_the_screen_to_share_a_language_file_with_others));
  }

  @Override
  public void onActivityResult(int requestCode, int resultCode, Intent data) {
    // Cancelled or failed child activities leave the list and the result flag untouched.
    if (resultCode != RESULT_OK) {
      return;
    }
    // Only the two child-screen codes count as changes; other codes that come back with RESULT_OK
    // do nothing here.
    if (requestCode == 404 || requestCode == 406) {
      listChanged = true;
      loadLanguages();
    }
  }

  @Override
  public void onBackPressed() {
    // super.onBackPressed is not called; finish closes the screen directly, and the result is left
    // unset when nothing changed.
    if (listChanged) {
      setResult(RESULT_OK);
    }
    finish();
  }

  public void onClick(View view) {
    int viewID = view.getId();
    if (viewID == R.id.fab) {
      // This request code must match the 404 branch of onPermissionGranted, which repeats this
      // click once permission is granted.
      if (checkPermission(404)) {
        FileUtil fileUtil = new FileUtil();
        // The upload dialog only opens when the language file exists at
        // AdConfig.getLanguageFilePath(); otherwise a dialog shows the path that was checked.
        if (fileUtil.exists(AdConfig.getLanguageFilePath())) {
          showUploadDialog(0, null);
        } else {
          showFileNotFoundDialog();
        }
      }
    } else if (viewID == R.id.loading_retry_button) {
      loadLanguages();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_my_language);
    initViews();
  }

  @Override
  public void onPostCreate(Bundle savedInstanceState) {
    super.onPostCreate(savedInstanceState);
    // The first load runs here rather than in onCreate, after initViews has bound every view.
    loadLanguages();
  }

  @Override
  public void onResume() {
    super.onResume();
    // tracker comes from the base class; a screen-view hit is sent on every resume, not only on
    // first creation.
    tracker.setScreenName(MySharedLanguageActivity.class.getSimpleName());
    tracker.send(new HitBuilders.ScreenViewBuilder().build());
  }

  public final void showFileNotFoundDialog() {
    AppDialog dialog = new AppDialog(this);
    dialog.setIcon(R.drawable.warning_96);
    dialog.setTitle(StringResolver.getInstance().getString(getApplicationContext(), R.string.language_File_not_found));
    View dialogView = DialogViewInflater
            .inflate(getApplicationContext(), R.layout.dialog_show_message);
    TextView dialogTitle = dialogView.findViewById(R.id.tv_title);
    ImageView titleIcon = dialogView.findViewById(R.id.iv_title_icon);
    TextView dialogMessage = dialogView.findViewById(R.id.tv_message);
    dialogTitle.setText("strings.xml file was not found at the below path. Please double check.");
    titleIcon.setImageResource(R.drawable.ic_file_not_found);
    dialogMessage.setText(AdConfig.getLanguageFilePath());
    dialog.setView(dialogView);
    dialog.setPositiveButton(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_ok), new LanguageDialogCloseListener(this, dialog));
    dialog.show();
  }

  public final void loadLanguages() {
    // Nothing is loaded or shown until permission 403 is granted; the reload happens later from
    // onPermissionGranted.
    if (checkPermission(403)) {
      // With a network, the progress animation replaces every other view until LoadLanguageTask
      // reports back; without one, the retry layout is shown and no request is made.
      if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
        emptyLayout.setVisibility(View.GONE);
        progressLayout.setVisibility(View.VISIBLE);
        loadingAnimation.playAnimation();
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
        new LoadLanguageTask(getApplicationContext()).execute();
      } else {
        emptyLayout.setVisibility(View.VISIBLE);
        progressLayout.setVisibility(View.GONE);
        loadingAnimation.cancelAnimation();
        recyclerView.setVisibility(View.GONE);
        emptyText.setVisibility(View.GONE);
      }
    }
  }


  public void showRetrySnackbar() {
    // LENGTH_INDEFINITE keeps the bar up until its retry action is used or dismissSnackbar runs
    // after a later grant.
    snackbar = Snackbar.make(coordinatorLayout, StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_info_retry_loading), BaseTransientBottomBar.LENGTH_INDEFINITE);
    snackbar.setAction(StringResolver.getInstance().getString(getApplicationContext(), R.string._ccm_common_retry), new LanguageRetryListener(this));
    snackbar.getView().setAlpha(0.5f);
    snackbar.setActionTextColor(Color.YELLOW);
    snackbar.show();
  }

  /**
   * Binds one row per map in languageList, reading the list field at call time so a replaced list
   * is picked up after notifyDataSetChanged.
   */
  public class Adapter extends RecyclerView.Adapter<ViewHolder> {
    @Override
    public ViewHolder onCreateViewHolder(ViewGroup viewGroup, int viewType) {
      View v = LayoutInflater.from(viewGroup.getContext())
              .inflate(R.layout.item_shared_language, viewGroup, false);
      return new ViewHolder(v);
    }


    @Override
    public void onBindViewHolder(ViewHolder viewHolder, int position) {
      HashMap<String, Object> item = (HashMap<String, Object>) languageList.get(position);
      String language_code = MapValueReader.getString(item, "language_code");
      // The language code doubles as a Locale; for "ko" the US name "Korean" differs from the
      // native name, giving "Korean(한국어)", while "en" gives "English" in both and shows just
      // "English".
      Locale loc = new Locale(language_code);
      viewHolder.languageCodeView.setText(language_code.toUpperCase());

      String displayName = loc.getDisplayLanguage(Locale.US);
      String localName = loc.getDisplayLanguage(loc);
      if (!TextUtils.equals(displayName, localName)) {
        viewHolder.displayNameView.setText(displayName + "(" + localName + ")");
      } else {
        viewHolder.displayNameView.setText(displayName);
      }
      String user_alias = MapValueReader.getString(item, "user_alias");
      // Aliases over 10 characters are cut to 10 plus "..", so "abcdefghijkl" (12) shows as
      // "abcdefghij..".
      if (user_alias.length() > 10) {
        user_alias = user_alias.substring(0, 10) + "..";
      }
      viewHolder.aliasView.setText(user_alias);
      // Like and comment counts fall back to 0 when the key is absent and are then passed through
      // CountFormatter.format for display.
      int likeCount = MapValueReader.getInt(item, "like_cnt", 0);
      viewHolder.likeCountView.setText(CountFormatter.format(likeCount));
      int commentCount = MapValueReader.getInt(item, "comment_cnt", 0);
      viewHolder.commentCountView.setText(CountFormatter.format(commentCount));
      int downloadCount = MapValueReader.getInt(item, "down_cnt");
      viewHolder.downloadCountView.setText(CountFormatter.format(downloadCount));
      viewHolder.versionView.setText("Ver " + MapValueReader.getString(item, "version"));
      // data is reassigned on every bind, so listeners that read it from the holder see the row
      // the holder currently shows.
      viewHolder.data = item;
    }

    public int getItemCount() {
      // Guards against a null list by reporting zero rows.
      if (languageList != null) {
        return languageList.size();
      }
      return 0;
    }
  }

  /**
   * Each holder builds its own MySharedLanguageButtonLayout once and wires the row, button and
   * more listeners with the holder and this activity, so rebinding never needs new listeners.
   */
  public class ViewHolder extends RecyclerView.ViewHolder {
    public LinearLayout buttonContainer;
    public TextView aliasView;
    public TextView displayNameView;
    public HashMap<String, Object> data;
    public TextView downloadCountView;
    public TextView commentCountView;
    public TextView languageCodeView;
    public TextView likeCountView;
    public ImageView moreButton;
    public TextView versionView;
    public LinearLayout infoLayout;
    public LinearLayout itemLayout;

    public ViewHolder(View view) {
      super(view);
      itemLayout = view.findViewById(R.id.body_layout);
      languageCodeView = view.findViewById(R.id.text_language_code);
      displayNameView = view.findViewById(R.id.text_language_name);
      aliasView = view.findViewById(R.id.text_user_alias);
      likeCountView = view.findViewById(R.id.text_like_count);
      commentCountView = view.findViewById(R.id.text_comment_count);
      downloadCountView = view.findViewById(R.id.text_download_count);
      versionView = view.findViewById(R.id.text_version);
      infoLayout = view.findViewById(R.id.info_layout);
      buttonContainer = view.findViewById(R.id.button_container);
      MySharedLanguageButtonLayout buttonLayout = new MySharedLanguageButtonLayout(getApplicationContext());
      buttonContainer.addView(buttonLayout);
      // The listeners receive the holder rather than a fixed row, which is what lets a recycled
      // holder serve a new row after onBindViewHolder swaps its data.
      itemLayout.setOnClickListener(new LanguageRowClickListener(this, MySharedLanguageActivity.this));
      buttonLayout.setButtonOnClickListener(new ItemButtonClickListener(this, MySharedLanguageActivity.this, buttonLayout));
      moreButton = view.findViewById(R.id.button_more);
      moreButton.setVisibility(View.VISIBLE);
      moreButton.setOnClickListener(new ItemMoreClickListener(this, MySharedLanguageActivity.this, buttonLayout));
    }
  }

  /**
   * Registers itself and shows progress as soon as it is built; doWork stores the server reply in
   * response, which onSuccess then inspects.
   */
  public class DeleteLanguageTask extends ProgressTask {

    public HashMap<String, Object> data;
    public String response;

    public DeleteLanguageTask(Context context, HashMap<String, Object> data) {
      super(context);
      this.data = data;
      addTask(this);
      showProgress();
    }

    public void onSuccess() {
      hideProgress();
      // Only a reply containing "delete_success" counts as deleted; a null reply or any other text
      // gets the server-failure toast.
      if (response != null && response.indexOf("delete_success") >= 0) {
        if (NetworkUtil.isNetworkAvailable(getApplicationContext())) {
          // After a delete the list is fetched directly with a new LoadLanguageTask rather than
          // through loadLanguages, so the permission check and the progress animation are skipped.
          new LoadLanguageTask(getApplicationContext()).execute();
          ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.toast_delete_success), Toast.LENGTH_SHORT).show();
        } else {
          ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.language_No_shared_languages), Toast.LENGTH_SHORT).show();
        }
      } else {
        ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string._ccm_toast_failed_to_connect_server), Toast.LENGTH_SHORT).show();
      }
    }

    public void onFailure(String message) {
      hideProgress();
      ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string._ccm_toast_failed_to_connect_server), Toast.LENGTH_SHORT).show();
    }

    /**
     * The row's user_id and language_code identify the entry, and the session's login and session
     * ids go with them.
     */
    public void doWork() {
      ServerApi dataSource = new ServerApi();
      HashMap<String, Object> paramData = new HashMap<>();
      paramData.put("user_id", MapValueReader.getInt(data, "user_id"));
      paramData.put("login_id", loginSession.getLoginId());
      paramData.put("session_id", loginSession.getSessionId());
      paramData.put("language_code", MapValueReader.getString(data, "language_code"));
      response = dataSource.deleteMySharedLanguage(paramData);
    }
  }

  /**
   * Downloads one shared language into a file named after its code and, when the download reports
   * success, imports it. Progress from FileDownloader arrives through reportProgress and is shown
   * in a ProgressDialog made in onPreExecute.
   */
  public class DownloadLanguageTask extends ProgressTask implements ProgressCallback {

    public String filePath;
    public String languageCode;
    public boolean downloaded;
    public ProgressDialog progressDialog;

    public DownloadLanguageTask(Context context, String languageCode) {
      super(context);
      addTask(this);
      this.languageCode = languageCode;
      // For languageCode "ko" the file is strings_ko_myshared.xml inside the download directory;
      // the same path is used for both download and import.
      filePath = AdConfig.getLanguageDownloadPath() + File.separator + "strings_" + languageCode + "_myshared.xml";
    }

    public void onSuccess() {
      dismissProgress();
      // downloaded is set by doWork from the downloader's return value; only true leads to
      // importLanguageFile, anything else gets the download-failed toast.
      if (downloaded) {
        importLanguageFile(filePath);
      } else {
        ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.download_download_fail), Toast.LENGTH_SHORT).show();
      }
    }

    public void onFailure(String message) {
      dismissProgress();
      ToastUtil.makeText(getBaseContext(), StringResolver.getInstance().getString(context, R.string.download_download_fail), Toast.LENGTH_SHORT).show();
    }

    public void updateProgress(String... values) {
      // The dialog opens indeterminate in onPreExecute and switches to a 0–100 bar on the first
      // progress update, matching the percentage built in reportProgress.
      progressDialog.setIndeterminate(false);
      progressDialog.setMax(100);
      // values[0] is the decimal percentage string built in reportProgress, so parseInt yields 0
      // to 100.
      progressDialog.setProgress(Integer.parseInt(values[0]));
    }

    public void doWork() {
      runOnUiThread(new ProgressRunnable(this));
      HashMap<String, Object> paramData = new HashMap<>();
      paramData.put("user_id", loginSession.getUserId());
      paramData.put("language_code", languageCode);
      // Parent directories are created first so the downloader can write to filePath even when the
      // download directory does not exist yet.
      new File(filePath).getParentFile().mkdirs();
      FileDownloader downloader = new FileDownloader(this);
      downloaded = downloader.download(paramData, filePath);
    }

    @Override
    public void reportProgress(long transferred, long total) {
      // Multiplying before dividing keeps precision in long arithmetic; 512 bytes of 2048 gives
      // 512 * 100 / 2048 = 25, whereas dividing first would give 0.
      publishProgress(new String[]{String.valueOf((int) (transferred * 100 / total))});
    }

    /**
     * Checks for null and showing so it can run from both onSuccess and onFailure whether or not
     * the dialog was ever created or is already closed.
     */
    public final void dismissProgress() {
      if (progressDialog != null && progressDialog.isShowing()) {
        progressDialog.dismiss();
      }
    }

    @Override
    public void onPreExecute() {
      super.onPreExecute();
      progressDialog = new ProgressDialog(MySharedLanguageActivity.this);
      progressDialog.setMessage(StringResolver.getInstance().getString(getApplicationContext(), R.string.download_Downloading_file));
      // Starts indeterminate because the total size is not known until the first progress report;
      // the horizontal style lets it show a bar later.
      progressDialog.setIndeterminate(true);
      progressDialog.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
      progressDialog.setCancelable(false);
      progressDialog.show();
      progressDialog.setOnCancelListener(new ProgressCancelListener(this));
    }

    @Override
    public void onProgressUpdate(String... values) {
      updateProgress(values);
    }
  }


  /**
   * doWork stores the server's list for the current user id in languages, and onSuccess copies
   * those maps into languageList and updates the views.
   */
  public class LoadLanguageTask extends ProgressTask {
    public List<Object> languages;

    public LoadLanguageTask(Context context) {
      super(context);
      addTask(this);
    }

    public void onSuccess() {
      // A fresh list replaces the old one rather than clearing it; the adapter reads languageList
      // at bind time and is told of the change, so an empty reload shows no old rows.
      if (languageList.size() > 0) {
        languageList = new ArrayList<>();
        recyclerView.removeAllViews();
        recyclerView.getAdapter().notifyDataSetChanged();
      }
      // The switch from progress to list only happens when the list is hidden, which is the state
      // loadLanguages leaves; a reload started from DeleteLanguageTask finds the list already
      // visible and skips it.
      if (recyclerView.getVisibility() == View.GONE) {
        progressLayout.setVisibility(View.GONE);
        loadingAnimation.cancelAnimation();
        recyclerView.setVisibility(View.VISIBLE);
      }
      // Each map is added and the adapter notified in turn, keeping getItemCount in step with
      // languageList; a null or empty result shows the empty-list hint instead.
      if (languages != null && languages.size() > 0) {
        for (int i = 0; i < languages.size(); i++) {
          emptyText.setVisibility(View.GONE);
          HashMap<String, Object> map = (HashMap<String, Object>) languages.get(i);
          languageList.add(map);
          recyclerView.getAdapter().notifyDataSetChanged();
        }
      } else {
        emptyText.setVisibility(View.VISIBLE);

      }
    }


    public void onFailure(String message) {
      // As without a network: the retry layout replaces the progress view.
      emptyLayout.setVisibility(View.VISIBLE);
      progressLayout.setVisibility(View.GONE);
      loadingAnimation.cancelAnimation();
    }


    /**
     * The request carries only the logged-in user id; the returned list may be null, which
     * onSuccess treats the same as empty.
     */
    public void doWork() {
      ServerApi dataSource = new ServerApi();
      HashMap<String, Object> paramData = new HashMap<>();
      paramData.put("user_id", loginSession.getUserId());
      languages = dataSource.getUserLanguages(paramData);
    }
  }

}
