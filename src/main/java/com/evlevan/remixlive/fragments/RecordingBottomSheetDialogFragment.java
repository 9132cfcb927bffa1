/*
 * Shows one saved recording in a bottom-sheet dialog and lets the user preview it, share it,
 * rename it, delete it or change its cover image. onCreate reads the recording from the fragment
 * arguments and creates the MediaPlayer. onCreateDialog then builds every view and listener from
 * that object, so it must run after onCreate. While the player plays, a Runnable reposted on the
 * main Handler drives the progress bar, and onStop and onDestroy tear that down. Database edits go
 * through RLAsyncQueryHandler against the recording's row in SessionRecordings, while renames and
 * deletes act on the audio file directly.
 */
package com.evlevan.remixlive.fragments;

import android.app.Activity;
import android.app.Dialog;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.design.widget.BottomSheetBehavior;
import android.support.design.widget.BottomSheetDialogFragment;
import android.support.design.widget.CoordinatorLayout;
import android.support.v4.content.FileProvider;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.bumptech.glide.Glide;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.evlevan.common.utils.Utils;
import com.evlevan.remixlive.R;
import com.evlevan.remixlive.database.RLAsyncQueryHandler;
import com.evlevan.remixlive.database.RemixLiveDatabaseHelper;
import com.evlevan.remixlive.objects.RecordingWrapperInfo;

import java.io.File;
import java.io.IOException;
import java.text.DateFormat;
import java.text.DecimalFormat;
import java.text.DecimalFormatSymbols;
import java.util.Calendar;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Expects arguments holding a RecordingWrapperInfo under RECORDING_INFO_KEY; every view and action
 * built in onCreateDialog reads its fields.
 */
public final class RecordingBottomSheetDialogFragment extends BottomSheetDialogFragment {

    /**
     * Request codes that launchImageIntent passes to startActivityForResult; onActivityResult
     * matches them to tell a gallery pick from a camera capture.
     */
    public static final int REQUEST_PICK_IMAGE = 10;
    public static final int REQUEST_TAKE_PICTURE = 11;

    /**
     * Fixed US symbols keep the decimal separator a dot whatever the device locale, so a size
     * always shows with two decimals, such as 3.34 MB.
     */
    private final DecimalFormat floatFormat = new DecimalFormat("#0.00",
            DecimalFormatSymbols.getInstance(Locale.US));
    public static final String RECORDING_INFO_KEY = "recording_info";
    /**
     * Set from the arguments in onCreate; a successful rename updates its filePath and name in
     * place, so later share, delete and rename actions use the new file.
     */
    private RecordingWrapperInfo recordingWrapperInfo;
    /**
     * Dismisses the dialog once the sheet is dragged fully down, so the dialog does not stay open
     * behind a hidden sheet.
     */
    private BottomSheetBehavior.BottomSheetCallback mBottomSheetBehaviorCallback = new BottomSheetBehavior
            .BottomSheetCallback() {

        @Override
        public void onStateChanged(@NonNull View bottomSheet, int newState) {
            if (newState == BottomSheetBehavior.STATE_HIDDEN) {
                dismiss();
            }
        }

        @Override
        public void onSlide(@NonNull View bottomSheet, float slideOffset) {

        }
    };
    /**
     * Kept as fields because the playback, completion, rename and artwork callbacks update these
     * views after onCreateDialog has returned.
     */
    private ProgressBar recordPreviewProgressBar;
    private TextView recordNameTextView;
    private ImageView recordArtwork;
    /**
     * Bound to the looper of the thread that creates the fragment; updateTimeRunnable is posted to
     * it so progress updates run on that thread.
     */
    private Handler mainHandler = new Handler();
    /**
     * Polls the player every 200 ms. Each run copies the position to the bar and reposts itself
     * only while playback continues. Once playback pauses or ends, the bar is reset to zero and
     * polling stops.
     */
    private Runnable updateTimeRunnable = new Runnable() {
        @Override
        public void run() {

            updateProgressBar();
            if (previewPlayer != null && previewPlayer.isPlaying())
                mainHandler.postDelayed(this, 200);
            else if (recordPreviewProgressBar != null)
                recordPreviewProgressBar.setProgress(0);
        }
    };
    private MediaPlayer previewPlayer;
    /**
     * Toggles preview playback. Pause keeps the player where it is, but every start stops, resets
     * and re-prepares the file, so playback begins again from the start rather than from the pause
     * point.
     */
    private View.OnClickListener onPlayClick = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            if (previewPlayer.isPlaying()) {
                v.setSelected(false);
                previewPlayer.pause();
            } else {
                // stop and reset return the player to its idle state, the only state in which
                // setDataSource is accepted; prepare is synchronous and blocks until the file is
                // ready.
                previewPlayer.stop();
                previewPlayer.reset();
                try {
                    previewPlayer.setDataSource(recordingWrapperInfo.filePath);
                    previewPlayer.prepare();
                } catch (IOException e) {
                    e.printStackTrace();
                    // On a read failure the button stays unselected and no polling is scheduled.
                    return;
                }
                // The duration in milliseconds becomes the bar maximum, so getCurrentPosition
                // values map straight onto it.
                recordPreviewProgressBar.setMax(previewPlayer.getDuration());
                previewPlayer.start();
                recordPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
                mainHandler.postDelayed(updateTimeRunnable, 200);
                v.setSelected(true);
            }
        }
    };

    /**
     * MediaStore row the camera writes into. It is set when a capture is launched, then read and
     * cleared in onActivityResult. createImageUri deletes its old row before replacing it.
     */
    private Uri cameraImageUri;

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        Dialog dialog = super.onCreateDialog(savedInstanceState);
        final View contentView =
                View.inflate(getContext(), R.layout.fragment_recording_bottom_sheet, null);
        dialog.setContentView(contentView);

        View v = contentView.findViewById(R.id.record_share_soundcloud_btn);
        v.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // The share intent is sent only if the package check passes; otherwise a dialog
                // offers to open the app's store page.
                if (isCompatibleSoundCloudInstalled(getActivity())) {
                    File myAudioFile = new File(recordingWrapperInfo.filePath);
                    // Making the SoundCloud Import Intent.
                    Intent intent = new Intent("com.soundcloud.android.SHARE")
                            .putExtra(Intent.EXTRA_STREAM, Uri.fromFile(myAudioFile))
                            .putExtra("com.soundcloud.android.extra.title", recordingWrapperInfo.name)
                            .putExtra("com.soundcloud.android.extra.description", recordingWrapperInfo.description)
                            .putExtra("com.soundcloud.android.extra.tags", new String[]{"Evlevan", getString(R.string.app_name)});
                    // Artwork is attached only when a path is set; title, description and tags are
                    // always sent.
                    if (recordingWrapperInfo.arworkPath != null)
                        intent.putExtra("com.soundcloud.android.extra.artwork", Uri.fromFile(new File(recordingWrapperInfo.arworkPath)));

                    Bundle bundle = new Bundle();
                    bundle.putString("platform", "soundcloud");
                    FirebaseAnalytics.getInstance(v.getContext()).logEvent("record_Share", bundle);

                    // Request code 0 matches no case in onActivityResult, so the share result is
                    // ignored.
                    startActivityForResult(intent, 0);
                } else {
                    AlertDialog.Builder alertDialog = new AlertDialog.Builder(getActivity());
                    alertDialog.setTitle(R.string.soundcloud_not_found);
                    alertDialog.setMessage(R.string.ask_install_soundcloud);

                    DialogInterface.OnClickListener onClickListener = new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {

                            // One listener serves both buttons: only the positive one opens the
                            // store page, and either button closes the dialog.
                            if (which == DialogInterface.BUTTON_POSITIVE) {
                                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=com.soundcloud.android")));
                            }
                            dialog.dismiss();
                        }
                    };
                    alertDialog.setPositiveButton(R.string.ok, onClickListener);
                    alertDialog.setNegativeButton(R.string.cancel, onClickListener);

                    alertDialog.show();
                }

            }
        });

        Button recordEditArt = (Button) contentView.findViewById(R.id.record_edit_art_btn);
        recordEditArt.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                launchImageIntent();
            }
        });

        recordNameTextView = (TextView) contentView.findViewById(R.id.record_name);
        recordNameTextView.setText(recordingWrapperInfo.name);

        recordArtwork = (ImageView) contentView.findViewById(R.id.record_artwork);

        // TextUtils.isEmpty covers both null and empty paths; in either case the layout's default
        // image stays.
        if (!TextUtils.isEmpty(recordingWrapperInfo.arworkPath)) {
            Glide.with(getContext())
                    .load(recordingWrapperInfo.arworkPath)
                    .centerCrop()
                    .into(recordArtwork);
        }

        TextView recordBpm = (TextView) contentView.findViewById(R.id.record_bpm);
        recordBpm.setText(String.valueOf(recordingWrapperInfo.bpm));

        TextView recordDuration = (TextView) contentView.findViewById(R.id.record_duration);
        recordDuration.setText(Utils.convertTimeToPresentableString((long) recordingWrapperInfo
                .duration, true));

        TextView recordDateAdded = (TextView) contentView.findViewById(R.id.record_date_added);

        Calendar dateAddedCalendar = Calendar.getInstance(Locale.getDefault());
        // dateAdded is treated as seconds. Multiplying by the long literal converts it to
        // milliseconds in long arithmetic, e.g. 1500000000 becomes 1500000000000, which would
        // overflow an int.
        dateAddedCalendar.setTimeInMillis(recordingWrapperInfo.dateAdded * 1000L);

        // Both formats follow the device's date and 12/24-hour settings; the text shows the date,
        // a space, then the time.
        DateFormat dateFormat = android.text.format.DateFormat.getDateFormat(getContext().getApplicationContext());
        DateFormat timeFormat = android.text.format.DateFormat.getTimeFormat(getContext().getApplicationContext());

        recordDateAdded.setText(dateFormat.format(dateAddedCalendar.getTime()) + " " + timeFormat
                .format(dateAddedCalendar.getTime()));

        TextView recordSize = (TextView) contentView.findViewById(R.id.record_size);
        // Divides by 1024 until the whole part is below 1024 or the unit reaches GB. The cast
        // applies to temp before the integer division. Example: 3500000 bytes gives 3417.97, then
        // 3.34 with i = 2, shown as 3.34 MB; 500 bytes stays 500.00 B.
        int i = 0;
        String unit[] = {"B", "KB", "MB", "GB"};
        float temp = recordingWrapperInfo.size;
        while ((int) temp / 1024 > 0) {
            temp /= 1024;
            i++;
            // Stopping at the last unit keeps i within the array, so anything larger is shown as a
            // count of GB.
            if (i == unit.length - 1)
                break;
        }
        recordSize.setText(floatFormat.format(temp) + " " + unit[i]);

        recordPreviewProgressBar = (ProgressBar) contentView.findViewById(R.id.record_progress_bar);

        // The parent exists only after setContentView above; it is the sheet container whose
        // CoordinatorLayout params carry the BottomSheetBehavior.
        CoordinatorLayout.LayoutParams params = (CoordinatorLayout.LayoutParams) ((View)
                contentView.getParent()).getLayoutParams();
        CoordinatorLayout.Behavior behavior = params.getBehavior();
        if (behavior != null && behavior instanceof BottomSheetBehavior) {
            BottomSheetBehavior bottomBehavior = (BottomSheetBehavior) behavior;
            bottomBehavior.setBottomSheetCallback(mBottomSheetBehaviorCallback);
            bottomBehavior.setPeekHeight(getResources().getDimensionPixelSize(R.dimen.recording_bottom_sheet_height));

            // The sheet opens fully expanded. With skipCollapsed, a downward drag hides it instead
            // of stopping at the peek height, which triggers the dismiss callback.
            bottomBehavior.setState(BottomSheetBehavior.STATE_EXPANDED);
            bottomBehavior.setSkipCollapsed(true);

        }

        final ImageButton previewPlayBtn = (ImageButton) contentView.findViewById(R.id.record_play_btn);
        previewPlayBtn.setOnClickListener(onPlayClick);
        // Set on the player created in onCreate. The getActivity check avoids touching views after
        // the fragment has detached.
        previewPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {

            @Override
            public void onCompletion(MediaPlayer mp) {

                if (getActivity() != null) {
                    previewPlayBtn.setSelected(false);
                    recordPreviewProgressBar.setProgress(0);
                }
            }
        });
        ImageButton shareBtn = (ImageButton) contentView.findViewById(R.id.record_share_btn);
        shareBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                Intent shareIntent = new Intent(Intent.ACTION_SEND);
                // FileProvider turns the audio path into a content URI under the authority from
                // resources; the file must sit in a directory that provider is configured to
                // serve.
                Uri fileUri = FileProvider.getUriForFile(getActivity(),
                        getString(R.string.file_provider_authority),
                        new File(recordingWrapperInfo.filePath));

                shareIntent.putExtra(Intent.EXTRA_STREAM, fileUri);
                shareIntent.setType("audio/*");

                // The chooser accepts any app that handles audio; the analytics event is logged
                // once the chooser is launched, whatever the user then picks.
                startActivity(Intent.createChooser(shareIntent, getString(R.string.share_record_to)));

                // send share to Firebase log
                Bundle bundle = new Bundle();
                bundle.putString("platform", "app");
                FirebaseAnalytics.getInstance(v.getContext()).logEvent("record_Share", bundle);
            }
        });

        ImageButton deleteBtn = (ImageButton) contentView.findViewById(R.id.record_delete);
        deleteBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.delete_recording);
                builder.setMessage(getString(R.string.confirm_delete_record, recordingWrapperInfo
                        .name));

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        // The application context and path are captured now
                                        // because the fragment is dismissed right after the delete
                                        // starts, and the completion callback may run after it has
                                        // detached.
                                        final Context applicationContext = getContext().getApplicationContext();
                                        final String recordPath = recordingWrapperInfo.filePath;
                                        RLAsyncQueryHandler rlAsyncQueryHandler = new RLAsyncQueryHandler(getContext().getContentResolver()) {
                                            @Override
                                            protected void onDeleteComplete(int token, Object cookie, int result) {
                                                // The audio file is removed only when the row delete
                                                // reports at least one row; otherwise the file stays
                                                // and an error toast names the recording.
                                                if (result > 0) {
                                                    File recordFile = new File(recordPath);
                                                    recordFile.delete();

                                                    Toast.makeText(applicationContext,
                                                            applicationContext.getString(R.string.success_delete_recordings,
                                                                    recordingWrapperInfo.name),
                                                            Toast.LENGTH_LONG).show();

                                                } else {
                                                    Toast.makeText(applicationContext,
                                                            applicationContext.getString(R.string.error_delete_item,
                                                                    recordingWrapperInfo.name),
                                                            Toast.LENGTH_LONG).show();
                                                }
                                            }
                                        };
                                        rlAsyncQueryHandler.startDelete(0, null, ContentUris.withAppendedId(
                                                RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI,
                                                recordingWrapperInfo.recordingId), null, null);
                                        // Dismisses without waiting for the delete; a toast from
                                        // the callback reports the outcome.
                                        dismiss();
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                }
                            }
                        };

                builder.setPositiveButton(R.string.ok, onClickListener);
                builder.setNegativeButton(R.string.cancel, onClickListener);

                builder.show();
            }

        });

        ImageButton editTitleBtn = (ImageButton) contentView.findViewById(R.id.record_edit_name);
        editTitleBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(R.string.rename_recording);

                final EditText nameEdit = new EditText(getActivity());
                nameEdit.setText(recordingWrapperInfo.name);
                builder.setView(nameEdit);

                DialogInterface.OnClickListener onClickListener =
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                switch (which) {
                                    case DialogInterface.BUTTON_POSITIVE:
                                        String recordNewName = nameEdit.getText().toString();
                                        // An empty name or a detached fragment returns without
                                        // changing the file, the row or the views.
                                        if (getActivity() == null || TextUtils.isEmpty(recordNewName))
                                            return;

                                        File recordFile = new File(recordingWrapperInfo.filePath);

                                        String recordName = recordFile.getName();

                                        // Greedy .* makes group 1 the text after the last dot.
                                        // Example: take1.mix.wav renamed to Intro gives Intro.wav.
                                        // The pattern spans the whole name, so replaceAll swaps in
                                        // the entire new name, and quoteReplacement keeps a dollar
                                        // sign or backslash typed by the user literal.
                                        Pattern pattern = Pattern.compile("^.*\\.(.*)$");
                                        Matcher matcher = pattern.matcher(recordName);
                                        String newRecordFileName = "";
                                        if (matcher.matches()) {
                                            newRecordFileName = matcher.replaceAll(Matcher.quoteReplacement(recordNewName
                                                    + "." + matcher.group(1)));
                                        }
                                        File newRecordFile = new File(recordFile.getParent(),
                                                newRecordFileName);
                                        // An existing target blocks the rename, so another file is
                                        // never overwritten; a false result from renameTo gives
                                        // the same error toast.
                                        boolean renameFile = !newRecordFile.exists() && recordFile.renameTo
                                                (newRecordFile);
                                        if (!renameFile)
                                            Toast.makeText(getActivity(), getString(R.string
                                                            .error_rename, recordingWrapperInfo.name,
                                                    recordNewName),
                                                    Toast.LENGTH_SHORT).show();
                                        else {
                                            recordingWrapperInfo.filePath = newRecordFile.getPath();
                                            // The stored name is the new file name up to its last
                                            // dot, so a typed name with dots stays whole: a.b
                                            // becomes file a.b.wav and name a.b.
                                            recordingWrapperInfo.name = newRecordFileName.substring(0,
                                                    newRecordFileName.lastIndexOf("."));
                                            recordNameTextView.setText(recordingWrapperInfo.name);
                                            // The row gets the new path and name so that it points
                                            // at the renamed file; the keys are column names of
                                            // the recording row.
                                            ContentValues cv = new ContentValues();
                                            cv.put("filePath", recordingWrapperInfo
                                                    .filePath);
                                            cv.put("name", recordingWrapperInfo
                                                    .name);
                                            RLAsyncQueryHandler rlAsyncQueryHandler =
                                                    new RLAsyncQueryHandler(getActivity()
                                                            .getContentResolver());
                                            rlAsyncQueryHandler.startUpdate(0, null,
                                                    ContentUris.withAppendedId(RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI,
                                                            recordingWrapperInfo.recordingId),
                                                    cv, null, null);
                                            dialog.dismiss();
                                        }
                                        break;
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        dialog.cancel();
                                }
                            }
                        };

                builder.setPositiveButton(R.string.ok, onClickListener);
                builder.setNegativeButton(R.string.cancel, onClickListener);
                builder.show();
            }
        });

        return dialog;
    }

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Reads the recording that every view and action in onCreateDialog depends on.
        if (getArguments() != null)
            recordingWrapperInfo = getArguments().getParcelable(RECORDING_INFO_KEY);

        // One player per fragment instance, reused for every preview and released in onDestroy.
        previewPlayer = new MediaPlayer();
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater,
                             @Nullable ViewGroup container,
                             @Nullable Bundle savedInstanceState) {
        return super.onCreateView(inflater, container, savedInstanceState);

    }

    /**
     * Returns true only when the package is installed with a versionCode of at least 22; a missing
     * package throws NameNotFoundException, which is caught and leaves the result false.
     */
    private static boolean isCompatibleSoundCloudInstalled(Context context) {
        boolean result = false;
        try {
            PackageInfo packageInfo = context.getPackageManager().getPackageInfo
                    ("com.soundcloud.android", PackageManager.GET_META_DATA);
            if (packageInfo != null) {
                int versionCode = packageInfo.versionCode;
                // Check the version code
                if (versionCode >= 22) {
                    result = true;
                }
            }
        } catch (PackageManager.NameNotFoundException e) {

        }
        return result;
    }

    @Override
    public void onDestroy() {

        // Stops playback if it is running, then reset and release free the player. Setting the
        // field to null makes updateTimeRunnable and updateProgressBar skip it if either runs
        // later.
        if (previewPlayer.isPlaying()) {
            previewPlayer.pause();
            previewPlayer.stop();
        }
        previewPlayer.reset();
        previewPlayer.release();
        previewPlayer = null;
        super.onDestroy();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed picks and captures change nothing.
        if (resultCode == Activity.RESULT_OK) {
            String coverPath = null;

            switch (requestCode) {
                case REQUEST_PICK_IMAGE:
                    // A gallery pick is resolved to a file path through the DATA column; an empty
                    // cursor leaves coverPath null, so nothing is saved.
                    Uri selectedImageUri = data.getData();

                    String[] filePathColumn = {MediaStore.Images.Media.DATA};

                    Cursor cursor = getContext().getContentResolver().query(selectedImageUri,
                            filePathColumn, null, null, null);
                    // A null cursor means the URI could not be queried; the user is told and
                    // nothing changes.
                    if (cursor == null) {
                        Toast.makeText(getContext(), R.string.error_pick_image, Toast.LENGTH_LONG)
                                .show();

                        return;
                    }
                    if (cursor.moveToFirst()) {
                        int columnIndex = cursor.getColumnIndexOrThrow(filePathColumn[0]);
                        coverPath = cursor.getString(columnIndex);
                    }
                    cursor.close();
                    break;
                case REQUEST_TAKE_PICTURE:
                    // The camera wrote into the URI created before launch, so the cover becomes
                    // that URI string rather than a file path. Clearing the field keeps
                    // createImageUri from deleting the captured image later.
                    if (cameraImageUri != null) {
                        coverPath = cameraImageUri.toString();
                        cameraImageUri = null;
                    }
                    break;
            }

            // Either kind of value, a file path or a content URI string, is loaded by Glide and
            // written to the artworkId column of the recording row.
            if (!TextUtils.isEmpty(coverPath)) {
                Glide.with(getContext())
                        .load(coverPath)
                        .centerCrop()
                        .into(recordArtwork);
                ContentValues cv = new ContentValues();
                cv.put("artworkId", coverPath);
                RLAsyncQueryHandler rlAsyncQueryHandler =
                        new RLAsyncQueryHandler(getContext().getContentResolver());
                rlAsyncQueryHandler.startUpdate(0, null,
                        ContentUris.withAppendedId(RemixLiveDatabaseHelper.SessionRecordings.CONTENT_URI,
                                recordingWrapperInfo.recordingId),
                        cv, null, null);

            }
        }
    }

    @Override
    public void onStop() {
        // Stops progress polling while the fragment is not visible; playback itself goes on until
        // onDestroy.
        mainHandler.removeCallbacks(updateTimeRunnable);
        super.onStop();
    }

    /**
     * Creates an empty MediaStore image row for the camera to fill, titled with the recording id,
     * e.g. rlrecordart_42 for id 42. A URI left by an earlier capture that never returned is
     * deleted first. insert may return null.
     */
    private Uri createImageUri() {
        ContentResolver contentResolver = getContext().getContentResolver();
        ContentValues cv = new ContentValues();
        if (cameraImageUri != null)
            contentResolver.delete(cameraImageUri, null, null);
        cv.put(MediaStore.Images.Media.TITLE, "rlrecordart_" + recordingWrapperInfo.recordingId);
        return contentResolver.insert(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, cv);
    }

    /**
     * Offers the imageChooserActions items: index 0 picks from the gallery, index 1 captures with
     * the camera, and any other index does nothing. The capture URI is created only once the
     * camera item is chosen.
     */
    private void launchImageIntent() {

        final Intent imagePickIntent =
                new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI);
        final Intent cameraIntent =
                new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

        android.app.AlertDialog.Builder alertDialog = new android.app.AlertDialog.Builder(getActivity());
        alertDialog.setTitle(R.string.select_action);
        alertDialog.setItems(R.array.imageChooserActions, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                Intent actionIntent;
                int actionCode;
                switch (which) {
                    case 0:
                        actionIntent = imagePickIntent;
                        actionCode = REQUEST_PICK_IMAGE;
                        break;
                    case 1:
                        actionIntent = cameraIntent;
                        actionCode = REQUEST_TAKE_PICTURE;
                        cameraImageUri = createImageUri();
                        cameraIntent.putExtra(MediaStore.EXTRA_OUTPUT, cameraImageUri);
                        break;
                    default:
                        return;
                }
                // The result comes back to this fragment's onActivityResult with the matching
                // request code.
                startActivityForResult(actionIntent, actionCode, null);
            }
        });

        alertDialog.show();
    }

    /**
     * Called from updateTimeRunnable; the null check covers a player that onDestroy has already
     * released.
     */
    private void updateProgressBar() {

        if (previewPlayer != null) {
            recordPreviewProgressBar.setProgress(previewPlayer.getCurrentPosition());
        }
    }
}
