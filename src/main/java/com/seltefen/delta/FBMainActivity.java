/*
 * Lets a user compose one of three kinds of Facebook post, chosen by the "fbPostType" intent extra
 * (1, 2 or 3), and publish it through the Graph API. onCreate fills a preview from intent extras
 * and wires the complete button to a start method. That method records a PendingAction and either
 * publishes at once, when the current token already holds "publish_actions", or starts a
 * publish-permission login; after login, the callback fetches the /me profile and then runs the
 * queued action. Each publish path stores its Graph error in lastRequestError, and
 * handlePostResult reports it. The queued action, the tags string and any chosen photo URI are
 * saved in the instance state bundle, and the login fragment is shown or hidden according to the
 * current access token.
 */
package com.seltefen.delta;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.Log;
import android.util.Pair;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.facebook.AccessToken;
import com.facebook.AccessTokenTracker;
import com.facebook.CallbackManager;
import com.facebook.FacebookAuthorizationException;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.FacebookRequestError;
import com.facebook.FacebookSdk;
import com.facebook.GraphRequest;
import com.facebook.GraphRequestBatch;
import com.facebook.GraphResponse;
import com.facebook.HttpMethod;
import com.facebook.login.LoginManager;
import com.facebook.login.LoginResult;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Arrays;
import java.util.List;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import util.IoUtils;

public class FBMainActivity extends FragmentActivity {

    /**
     * Looked up from the layout in onCreate and hidden there. onResume and the token tracker show
     * it while there is no access token.
     */
    Fragment loginFragment;

    /**
     * Shown before each publish request and dismissed in that request's completion callback, so it
     * stays up across the whole network round trip.
     */
    private ProgressDialog progressDialog;

    /**
     * Set from a camera or gallery result and kept across recreation. When it is non-null,
     * publishStatusUpdate tries to add a photo staging request to its batch.
     */
    private Uri photoUri;

    /**
     * Sent as the "tags" parameter of the visit post, and saved and restored with the instance
     * state.
     */
    private String tagsString;

    /**
     * Written by each publish completion and cleared by handlePostResult after reporting, so one
     * post's error never carries over to the next result.
     */
    private FacebookRequestError lastRequestError;

    private ImageDownloader2 imageLoader;

    private ImageView completeButton;
    
    /**
     * Created in onCreate. Login results arrive through onActivityResult for every request code
     * except a successful 0 or 1, and this manager routes them to whichever callback was
     * registered last.
     */
    private CallbackManager callbackManager;

    /**
     * Created in onCreate and stopped in onDestroy.
     */
    private AccessTokenTracker accessTokenTracker;

    /**
     * JSON holding "id" and "name" from a /me request. showUserLabel needs it, and a null value
     * makes onResume fetch it again.
     */
    private JSONObject userProfile;

    /**
     * The post that should be published once publish permission is present; NONE means nothing is
     * queued. It is saved with name() and restored with valueOf(), so renaming a constant breaks
     * the restore of previously saved state.
     */
    private enum PendingAction {
        NONE,
        POST_SHARE,
        POST_STATUS_UPDATE,
        POST_COUPON
    }

    /**
     * Rounds a scale ratio down to a power of two for BitmapFactory. For example, 6.67 gives floor
     * 6, then highestOneBit 4; 2.9 gives 2. Inputs below 1 give 0, which is mapped to 1.
     * getThumbnail always passes at least 1.0.
     */
    private static int calculateInSampleSize(double size)
    {
        int result = Integer.highestOneBit((int) Math.floor(size));
        return result == 0 ? 1 : result;
    }

    /**
     * Creates the directory on each call; mkdirs simply returns false when it already exists, and
     * the path is returned either way.
     */
    private File getPhotoCacheDir() {
        File dir = new File(getCacheDir(), "photoFiles");
        dir.mkdirs();
        return dir;
    }

    /**
     * Cleared by performPendingAction before dispatch, and set again by the publish methods when
     * permission is still missing.
     */
    private PendingAction pendingAction = PendingAction.NONE;
    /**
     * True only between onResume and onPause. The token tracker checks it so fragment transactions
     * are committed only while the activity is resumed.
     */
    private boolean resumed;
    /**
     * Set in onResume when a token already exists. While it is set, the token tracker does not
     * toggle the soft keyboard.
     */
    private boolean loginActive;

    /**
     * The field is cleared before the switch because the publish method it calls may set it again
     * when permission is missing. Clearing it afterwards would wipe that re-queue. A post
     * therefore runs at most once per queued request.
     */
    private void performPendingAction() {
        PendingAction previouslyPendingAction = pendingAction;
        pendingAction = PendingAction.NONE;
        switch (previouslyPendingAction) {
            case POST_SHARE:
                publishShare();
                break;
            case POST_STATUS_UPDATE:
                publishStatusUpdate();
                break;
            case POST_COUPON:
                publishCoupon();
            default:
                break;
        }
    }

    /**
     * False when logged out or when the current token's permission set lacks "publish_actions".
     */
    private boolean hasPublishPermission() {
        AccessToken accessToken = AccessToken.getCurrentAccessToken();
        return accessToken != null && accessToken.getPermissions().contains("publish_actions");
    }

    private void startCouponPost () {
        requestPublishPermission(PendingAction.POST_COUPON, false);
    }

    private void startStatusPost() {
        requestPublishPermission(PendingAction.POST_STATUS_UPDATE, false);
    }

    private void startSharePost() {
        requestPublishPermission(PendingAction.POST_SHARE, false);
    }

    /**
     * With no token and sign false it returns before queueing anything; all three start methods
     * pass false, so they do nothing while logged out. Otherwise the action is queued and then run
     * directly, or publishCallback is registered so that the permission login's result, and the
     * profile fetch that follows it, run performPendingAction.
     */
    private void requestPublishPermission(PendingAction pendingAction, boolean sign) {
        if (AccessToken.getCurrentAccessToken() == null && !sign) return;
        this.pendingAction = pendingAction;
        if (hasPublishPermission()) {
            performPendingAction();
        } else {
            LoginManager.getInstance().registerCallback(callbackManager, publishCallback);
            LoginManager.getInstance().logInWithPublishPermissions(this, Arrays.asList("publish_actions"));
        }
    }

    /**
     * Posts the coupon action synchronously with executeAndWait on the AsyncTask's background
     * thread. onPostExecute then handles the result on the UI thread. The coupon URL comes from
     * the "fbOgCouponUrl" extra.
     */
    private void publishCoupon () {
        if (hasPublishPermission()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            final String message;
            // The length test uses the untrimmed text, so whitespace-only input becomes "" after
            // trimming. For example, "  " has length 2, trims to "", and is then left out of the
            // bundle at the message check below.
            if (messageEdit.getEditableText().toString().length() > 0) {
                message = messageEdit.getEditableText().toString().trim();
            } else {
                message = "";
            }
            new AsyncTask<Void, Void, GraphResponse>() {
                @Override
                protected GraphResponse doInBackground(Void... voids) {
                    Bundle bundle = new Bundle();
                    bundle.putString("coupon", getIntent().getStringExtra("fbOgCouponUrl"));
                    if (message.length() > 0) bundle.putString("message", message);
                    bundle.putBoolean("fb:explicitly_shared", true);
                    GraphRequest request = new GraphRequest
                            (AccessToken.getCurrentAccessToken(), "me/touchworks_touching:share", bundle, HttpMethod.POST);

                    return request.executeAndWait();
                }
                @Override
                protected void onPostExecute(GraphResponse response) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    // Runs on the UI thread, so dismissing the dialog and showing the result alert
                    // are done there.
                    lastRequestError = response.getError();
                    handlePostResult();
                }
            }.execute();
        } else {
            // Re-queued so that a later performPendingAction, triggered after a profile fetch,
            // retries the coupon post.
            pendingAction = PendingAction.POST_COUPON;
        }
    }
    /**
     * Uses executeAsync, so the callback runs after the request completes without an AsyncTask.
     * The post's name, description and link come from the "fbShareTitle", "fbPlaceName" and
     * "fbShareLinkUrl" extras.
     */
    private void publishShare()
    {
        if (hasPublishPermission()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            GraphRequest request = GraphRequest.newPostRequest
                    (AccessToken.getCurrentAccessToken(), "me/feed", null, new GraphRequest.Callback() {
                        @Override
                        public void onCompleted(GraphResponse response) {
                            if (progressDialog != null && progressDialog.isShowing())
                                progressDialog.dismiss();
                            lastRequestError = response.getError();
                            handlePostResult();
                        }
                    });
            // The parameter bundle is read from the request, filled, and set back before
            // execution.
            Bundle bundle = request.getParameters();
            bundle.putString("name", getIntent().getStringExtra("fbShareTitle"));
            // Checked on the raw text, so whitespace-only input is still sent as an empty trimmed
            // message here, unlike the other two publish paths.
            if (messageEdit.getEditableText().toString().length() > 0) {
                bundle.putString("message", messageEdit.getEditableText().toString().trim());
            }

            bundle.putString("description", getIntent().getStringExtra("fbPlaceName"));
            bundle.putString("link", getIntent().getStringExtra("fbShareLinkUrl"));
            request.setParameters(bundle);
            request.executeAsync();
        } else {
            pendingAction = PendingAction.POST_SHARE;
        }
    }

    /**
     * Sends one GraphRequestBatch: an optional photo staging upload, followed by the visit action.
     * The visit action points at the staged image through the batch result reference
     * "{result=photoStaging:$.uri}". Any error in the batch is reported through handlePostResult.
     */
    private void publishStatusUpdate()
    {
        if (hasPublishPermission()) {
            if (progressDialog != null && !progressDialog.isShowing()) {
                progressDialog.show();
            }
            final String message;
            if (messageEdit.getEditableText().toString().length() > 0) {
                message = messageEdit.getEditableText().toString().trim();
            } else {
                message = "";
            }


            new AsyncTask<Void, Void, List>() {
                @Override
                protected List doInBackground(Void... voids) {
                    GraphRequestBatch batch = new GraphRequestBatch();
                    if (photoUri != null) {
                        try {
                            // Only whether this returns null decides if staging is added; the
                            // attachment itself streams photoUri directly.
                            Pair image = prepareImageFile();
                            if (image != null) {
                                GraphRequest.ParcelableResourceWithMimeType attachment = new GraphRequest.ParcelableResourceWithMimeType(photoUri, "image/png");
                                Bundle imageBundle = new Bundle(1);
                                imageBundle.putParcelable("file", attachment);

                                GraphRequest request = new GraphRequest(AccessToken.getCurrentAccessToken(),
                                        "me/staging_resources", imageBundle, HttpMethod.POST);
                                // The entry name must match the "photoStaging" reference in the
                                // JSON below, so the visit request can use the staged URI.
                                request.setBatchEntryName("photoStaging");
                                batch.add(request);
                            }
                        } catch (Exception e) {

                        }
                    }
                    Bundle bundle = new Bundle();
                    // The visited place URL comes from the "fbOgCheckinUrl" extra.
                    bundle.putString("touching_place", getIntent().getStringExtra("fbOgCheckinUrl"));

                    if (message.length() > 0) bundle.putString("message", message);
                    bundle.putString("tags", tagsString);

                    bundle.putBoolean("fb:explicitly_shared", true);
                    GraphRequest request = new GraphRequest
                            (AccessToken.getCurrentAccessToken(), "me/touchworks_touching:visit", bundle, HttpMethod.POST);
                    try {
                        // Keys are unquoted; org.json's tokenizer accepts them. At this point the
                        // batch size is non-zero only when the staging request was added, so the
                        // image reference is attached only in that case.
                        JSONObject param = new JSONObject("{image:[{url:\"{result=photoStaging:$.uri}\",user_generated:true}]}");
                        if (batch.size() > 0) request.setGraphObject(param);
                    } catch (Exception e) {

                    }
                    batch.add(request);

                    // The batch returns one GraphResponse per request, in the order the requests
                    // were added.
                    return (List) batch.executeAndWait();
                }
                @Override
                protected void onPostExecute(List responses) {
                    if (progressDialog != null && progressDialog.isShowing())
                        progressDialog.dismiss();
                    GraphResponse response = null;
                    // Keeps the first response with an error, or else the last one. For example,
                    // staging fails and visit succeeds: the staging error is reported. Both
                    // succeed: the visit response, with its null error, is used and success is
                    // shown.
                    for (GraphResponse candidate : (List<GraphResponse>)responses) {
                        response = candidate;
                        if (candidate != null && candidate.getError() != null) break;
                    }
                    lastRequestError = response.getError();
                    handlePostResult();
                }
            }.execute();
        } else {
            pendingAction = PendingAction.POST_STATUS_UPDATE;
        }
    }

    /**
     * On success it shows the success alert through the helper that also finishes the activity.
     * Release builds also send an analytics event whose action is derived from fbPostType: 1 to
     * "check_in", 2 to "share", 3 to "coupon", and any other value to "". On failure it shows the
     * Graph error message. The error is always cleared at the end.
     */
    private void handlePostResult () {
        if (lastRequestError == null) {
            AlertDialogHelper.showAlertAndFinish(this, "등록 성공", "Facebook에 성공적으로 게시되었습니다.");
            if (AppResources.BuildFlags.RELEASE) {
                String action = "";
                switch (getIntent().getIntExtra("fbPostType", 0)) {
                    case 1:
                        // checkin
                        action = "check_in";
                        break;
                    case 2:
                        action = "share";
                        break;
                    case 3:
                        action = "coupon";
                        break;
                }
                MyApplication.getInstance().sendEvent("facebook", action, getIntent().getStringExtra("fbPlaceName"), 1L);
            }
        } else {
            AlertDialogHelper.showAlert(this, "등록 실패", lastRequestError.getErrorMessage());
        }
        lastRequestError = null;
    }

    /**
     * Request code 0. No output URI is passed, so onActivityResult takes the image URI from the
     * returned intent's data.
     */
    private void launchCamera() {
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        startActivityForResult(intent, 0);
    }

    /**
     * Request code 1. onActivityResult treats codes 0 and 1 with RESULT_OK as a photo pick.
     */
    private void pickPhotoFromGallery() {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        intent.setType("image/*");
        startActivityForResult(Intent.createChooser(intent,
                getResources().getString(R.string.select_picture)), 1);
    }

    /**
     * Handles results of the read-permission login started by the login button. On cancel, a
     * queued post is dropped with an alert. On error, it is dropped only for authorization
     * exceptions. On success, /me is fetched for id and name, and only a non-null profile triggers
     * the label refresh and the queued post.
     */
    private FacebookCallback<LoginResult> loginCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login canceled", Toast.LENGTH_SHORT).show();
            }
            if (pendingAction != PendingAction.NONE) {
                AlertDialogHelper.showAlert(FBMainActivity.this, "로그인 실패", "로그인 권한을 받지못했습니다. 다시 시도해주세요.");
                pendingAction = PendingAction.NONE;
            }
            showUserLabel();
        }

        @Override
        public void onError(FacebookException e) {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login error", Toast.LENGTH_SHORT).show();
            }
            if (pendingAction != PendingAction.NONE && e instanceof FacebookAuthorizationException) {
                AlertDialogHelper.showAlert(FBMainActivity.this, "로그인 실패", "로그인 권한을 받지못했습니다. 다시 시도해주세요.");
                pendingAction = PendingAction.NONE;
            }
            showUserLabel();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login successful", Toast.LENGTH_SHORT).show();
            }
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,name");
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        Log.i("LoginActivity", object.toString());
                        userProfile = object;
                        showUserLabel();
                        performPendingAction();
                    }
                }
            });
            request.setParameters(bundle);
            request.executeAsync();
        }
    };

    /**
     * Same flow as loginCallback, registered by requestPublishPermission for the "publish_actions"
     * login; only the failure alert wording differs.
     */
    private FacebookCallback<LoginResult> publishCallback = new FacebookCallback<LoginResult>() {
        @Override
        public void onCancel() {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login canceled", Toast.LENGTH_SHORT).show();
            }
            if (pendingAction != PendingAction.NONE) {
                AlertDialogHelper.showAlert(FBMainActivity.this, "게시 실패", "게시 권한을 받지못했습니다. 다시 시도해주세요.");
                pendingAction = PendingAction.NONE;
            }
            showUserLabel();
        }

        @Override
        public void onError(FacebookException e) {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login error", Toast.LENGTH_SHORT).show();
            }
            if (pendingAction != PendingAction.NONE && e instanceof FacebookAuthorizationException) {
                AlertDialogHelper.showAlert(FBMainActivity.this, "게시 실패", "게시 권한을 받지못했습니다. 다시 시도해주세요.");
                pendingAction = PendingAction.NONE;
            }
            showUserLabel();
        }

        @Override
        public void onSuccess(LoginResult loginResult) {
            if (!AppResources.BuildFlags.RELEASE) {
                Toast.makeText(FBMainActivity.this, "Login successful", Toast.LENGTH_SHORT).show();
            }
            Bundle bundle = new Bundle();
            bundle.putString("fields", "id,name");
            GraphRequest request = GraphRequest.newMeRequest(loginResult.getAccessToken(), new GraphRequest.GraphJSONObjectCallback() {
                @Override
                public void onCompleted(JSONObject object, GraphResponse response) {
                    if (object != null) {
                        Log.i("LoginActivity", object.toString());
                        userProfile = object;
                        showUserLabel();
                        performPendingAction();
                    }
                }
            });
            request.setParameters(bundle);
            request.executeAsync();
        }
    };

    /**
     * Builds "<name> + a phrase for the post type" and colors the name and one keyword with the
     * same fixed color. Nothing happens without both a token and a profile. For an fbPostType
     * outside 1 to 3, str stays null and the TextView is cleared.
     */
    private void showUserLabel() {
        if (AccessToken.getCurrentAccessToken() != null && userProfile != null) {
            try {
                StringBuilder labelBuilder = new StringBuilder();
                labelBuilder.append(userProfile.getString("name"));
                SpannableString str = null;
                if (getIntent().getIntExtra("fbPostType", 0) == 1) {
                    labelBuilder.append(" visited a touching place on Touching.");
                    str = new SpannableString(labelBuilder.toString());
                    // The first span covers the name itself; for a 3-letter name it spans 0 to 3.
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), 0, userProfile.getString("name").length(), 33);
                    // The end index is start + 8, the length of the word searched for, so exactly
                    // that word is colored.
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), labelBuilder.toString().indexOf("Touching"),
                            labelBuilder.toString().indexOf("Touching") + 8, 33);
                } else if (getIntent().getIntExtra("fbPostType", 0) == 2) {
                    labelBuilder.append(" shared a link via Touching.");
                    str = new SpannableString(labelBuilder.toString());
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), 0, userProfile.getString("name").length(), 33);
                    // Here the end index is start + 4, the length of "link".
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), labelBuilder.toString().indexOf("link"),
                            labelBuilder.toString().indexOf("link") + 4, 33);
                } else if (getIntent().getIntExtra("fbPostType", 0) == 3) {
                    labelBuilder.append(" shared a coupon via Touching.");
                    str = new SpannableString(labelBuilder.toString());
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), 0, userProfile.getString("name").length(), 33);
                    str.setSpan(new ForegroundColorSpan(Color.argb(0xff, 0x39, 0x57, 0x9a)), labelBuilder.toString().indexOf("Touching"),
                            labelBuilder.toString().indexOf("Touching") + 8, 33);
                }
                ((TextView) findViewById(R.id.fb_text_action)).setText(str);

            } catch (JSONException e) {
                e.printStackTrace();
            }

        }
    }

    /**
     * Reads the DATA column of the first row through the application context's resolver. A null
     * cursor or a missing column throws; getThumbnail's caller catches any Exception and falls
     * back to normal orientation.
     */
    public static String getRealPathFromURI(Uri contentUri) {
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = MyApplication.getContext().getContentResolver().query(contentUri, proj, null, null, null);
        try {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            String imagePath = cursor.getString(column_index);
            return imagePath;
        } finally {
            if (cursor != null) cursor.close();
        }
    }

    private Pair prepareImageFile ()
    {
        File uploadFile_ = null;
        String trimmedUri = photoUri.toString();
        if (trimmedUri.startsWith("file://")) {
            uploadFile_ = new File(photoUri.getPath());
        }
        else if (trimmedUri.startsWith("content://")) {
            FileOutputStream output = null;
            InputStream input = null;
            try {
                Uri uri = Uri.parse(photoUri.toString());
                uploadFile_ = new File(getPhotoCacheDir(),
                        URLEncoder.encode(UUID.randomUUID().toString(), "UTF-8"));
                output = new FileOutputStream(uploadFile_);
                input = getContentResolver().openInputStream(uri);
                byte[] buffer = new byte[1024];
                int count = 0;
                // read returns -1 at end of stream, which ends the copy; 1 KB is copied per pass.
                while ((count = input.read(buffer)) > 0) {
                    output.write(buffer, 0, count);
                }

            }catch (FileNotFoundException e) {
                e.printStackTrace();
            }catch (UnsupportedEncodingException e) {
                e.printStackTrace();
            }catch (IOException e) {
                e.printStackTrace();
            } finally {
                try{
                    if(output != null)
                        output.close();
                    if(input != null)
                        input.close();
                }catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
        if (uploadFile_ != null) {
            FileInputStream input = null;
            try {
                input = new FileInputStream(uploadFile_);
                try {
                    BitmapFactory.Options options = new BitmapFactory.Options();
                    // Only the bounds are decoded, so no pixel memory is allocated.
                    options.inJustDecodeBounds = true;
                    BitmapFactory.decodeStream(input, null, options);
                    // An undecodable file leaves both sizes at -1, so the pair carries -1 rather
                    // than null.
                    return new Pair<>(uploadFile_, Math.min(options.outWidth, options.outHeight));
                }
                finally {
                    IoUtils.closeQuietly(input);
                }
            }catch (Exception e) {
                IoUtils.closeQuietly(input);
            }
        }
        return null;
    }

    /**
     * Decodes in two passes: bounds first, then a power-of-two sampled decode, then rotates
     * according to EXIF orientation. Example: a longer side of 2000 with a coupon_list_photo_size
     * of 300 px gives a ratio of 6.67 and an inSampleSize of 4, so about 500 px.
     */
    public Bitmap getThumbnail(Uri uri) throws IOException {
        InputStream input = getContentResolver().openInputStream(uri);

        BitmapFactory.Options onlyBoundsOptions = new BitmapFactory.Options();
        onlyBoundsOptions.inJustDecodeBounds = true;
        onlyBoundsOptions.inDither = true;//optional
        onlyBoundsOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;//optional
        BitmapFactory.decodeStream(input, null, onlyBoundsOptions);
        input.close();
        // -1 means the stream was not a decodable image; callers then receive a null bitmap.
        if ((onlyBoundsOptions.outWidth == -1) || (onlyBoundsOptions.outHeight == -1))
            return null;

        int originalSize = (onlyBoundsOptions.outHeight > onlyBoundsOptions.outWidth) ? onlyBoundsOptions.outHeight
                : onlyBoundsOptions.outWidth;

        // The ratio is never below 1.0, so small images are decoded at full size.
        double ratio = (originalSize > getResources().getDimension(R.dimen.coupon_list_photo_size)) ? (originalSize / getResources().getDimension(R.dimen.coupon_list_photo_size))
                : 1.0;

        BitmapFactory.Options bitmapOptions = new BitmapFactory.Options();
        bitmapOptions.inSampleSize = calculateInSampleSize(ratio);
        bitmapOptions.inDither = true;//optional
        bitmapOptions.inPreferredConfig = Bitmap.Config.ARGB_8888;
        // The first decode consumed the stream, so it is opened again.
        input = this.getContentResolver().openInputStream(uri);
        Bitmap resizeImage = BitmapFactory.decodeStream(input, null, bitmapOptions);
        IoUtils.closeQuietly(input);

        ExifInterface ei = null;
        try {
            // EXIF needs a filesystem path. If the path lookup or parsing fails, ei stays null and
            // the image is treated as normal orientation.
            ei = new ExifInterface(getRealPathFromURI(uri));
        } catch (Exception e) {
            e.printStackTrace();
        }
        int orientation = ei != null ? ei.getAttributeInt(ExifInterface.TAG_ORIENTATION, ExifInterface.ORIENTATION_NORMAL)
                : ExifInterface.ORIENTATION_NORMAL;
        Matrix matrix = new Matrix();

        // Only the 90, 180 and 270 rotation values change the bitmap; any other orientation value
        // returns it as decoded.
        switch(orientation) {
            case ExifInterface.ORIENTATION_ROTATE_90:
                matrix.postRotate(90);
                resizeImage = Bitmap.createBitmap(resizeImage, 0, 0, resizeImage.getWidth(), resizeImage.getHeight(), matrix, true);
                break;

            case ExifInterface.ORIENTATION_ROTATE_180:
                matrix.postRotate(180);
                resizeImage = Bitmap.createBitmap(resizeImage, 0, 0, resizeImage.getWidth(), resizeImage.getHeight(), matrix, true);
                break;

            case ExifInterface.ORIENTATION_ROTATE_270:
                matrix.postRotate(270);
                resizeImage = Bitmap.createBitmap(resizeImage, 0, 0, resizeImage.getWidth(), resizeImage.getHeight(), matrix, true);
                break;
        }
        return resizeImage;
    }
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (Activity.RESULT_OK == resultCode && requestCode >= 0 && requestCode <= 1) {
            // Without a data URI, the photo and the preview are left unchanged.
            if (data.getData() == null) return;
            photoUri = data.getData();

            try {
                ((ImageView)findViewById(R.id.fb_user_photo)).setVisibility(View.VISIBLE);
                ((ImageView) findViewById(R.id.fb_user_photo)).setImageBitmap(getThumbnail(photoUri));
                // Once a photo is shown, the link preview is hidden.
                findViewById(R.id.fb_link_layout).setVisibility(View.GONE);
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            // CallbackManager.onActivityResult
            callbackManager.onActivityResult(requestCode, resultCode, data);
        }
    }

    private EditText messageEdit;

    private ViewGroup mainUiContainer;

    private View loginButton;

    @Override
    public void onBackPressed() {
        if (mainUiContainer.getVisibility() == View.GONE) {
            InputMethodManager imm = (InputMethodManager)getSystemService(
                    Context.INPUT_METHOD_SERVICE);
            imm.toggleSoftInputFromWindow(
                    messageEdit.getWindowToken(), 0, 0);
            super.onBackPressed();
        } else {
            finish();
            overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FacebookSdk.sdkInitialize(getApplicationContext());
        if (savedInstanceState != null) {
            String name = savedInstanceState.getString(PENDING_ACTION_BUNDLE_KEY);
            tagsString = savedInstanceState.getString(PENDING_ACTION_TAGS_KEY);
            pendingAction = PendingAction.valueOf(name);
            photoUri = (Uri)savedInstanceState.getParcelable(PENDING_ACTION_PHOTO_URI);
        }
        setContentView(R.layout.activity_fb_main);
        findViewById(R.id.actionbar_back).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FBMainActivity.this.finish();
                FBMainActivity.this.overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
            }
        });
        findViewById(R.id.actionbar_title).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                FBMainActivity.this.finish();
                FBMainActivity.this.overridePendingTransition(R.anim.multi_in_left, R.anim.multi_out_right);
            }
        });

        // Acts only while resumed. When a token appears, the login fragment is hidden and the
        // keyboard toggled unless loginActive is set. When the token is gone, loginCallback is
        // re-registered, the fragment shown and the keyboard hidden.
        accessTokenTracker = new AccessTokenTracker() {
            @Override
            protected void onCurrentAccessTokenChanged(AccessToken oldToken, AccessToken newToken) {
                if (resumed) {
                    FragmentManager fm = getSupportFragmentManager();
                    FragmentTransaction transaction = fm.beginTransaction();
                    if (newToken != null) {
                        // 로그인 성공
                        transaction.hide(loginFragment);
                        transaction.commit();
                        if (!loginActive) {
                            InputMethodManager imm = (InputMethodManager)getSystemService(
                                    Context.INPUT_METHOD_SERVICE);
                            imm.toggleSoftInputFromWindow(
                                    messageEdit.getWindowToken(), 0, 0);
                        }
                    } else {
                        // 로그아웃상태
                        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
                        transaction.show(loginFragment);
                        transaction.commit();
                        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                    }
                }
            }
        };
        FragmentManager fm = getSupportFragmentManager();

        FragmentTransaction transaction = fm.beginTransaction();
        // The fragment starts hidden; onResume shows it when there is no token.
        loginFragment = fm.findFragmentById(R.id.FBLoginFragment);
        transaction.hide(loginFragment);
        transaction.commit();

        loginButton = findViewById(R.id.login_button);
        loginButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!AppResources.BuildFlags.RELEASE) {
                    Toast.makeText(FBMainActivity.this, "onClick", Toast.LENGTH_SHORT).show();
                }
                // The result comes back through onActivityResult to callbackManager and is handled
                // by loginCallback.
                LoginManager.getInstance().logInWithReadPermissions(FBMainActivity.this, Arrays.asList("public_profile"));
            }
        });
        callbackManager = CallbackManager.Factory.create();
        // requestPublishPermission later registers publishCallback here; onResume and the token
        // tracker register loginCallback again when logged out.
        LoginManager.getInstance().registerCallback(callbackManager, loginCallback);

        messageEdit = (EditText)findViewById(R.id.fb_message_edit);
        completeButton = (ImageView)findViewById(R.id.actionbar_complete);

        imageLoader = new ImageDownloader2(getApplicationContext());
        progressDialog = new ProgressDialog(this, R.style.TouchingProgressDialog);
        progressDialog.setMessage("잠시만 기다려주세요...");
        // Each post type sets its own preview and complete action; type 1 alone offers a photo,
        // and types 2 and 3 hide the tag row.
        if (getIntent().getIntExtra("fbPostType", 0) == 1) {
            // The thumbnail is rebuilt only after recreation, when a photo had already been
            // chosen.
            if (savedInstanceState != null && photoUri != null) {
                try {
                    ((ImageView)findViewById(R.id.fb_user_photo)).setImageBitmap(getThumbnail(photoUri));
                } catch (FileNotFoundException e) {
                    e.printStackTrace();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            ((TextView)findViewById(R.id.link_shop_name)).setText(getIntent().getStringExtra("fbPlaceName"));
            ((TextView)findViewById(R.id.link_title)).setText("Touching");
            ImageView image =(ImageView)findViewById(R.id.link_logo);
            // The value 4 is the same one passed to cancelForCaller in onDestroy.
            imageLoader.download(getIntent().getStringExtra("fbCouponLogoUrl"), image, 4);
            findViewById(R.id.fb_icon_photo).setVisibility(View.VISIBLE);
            findViewById(R.id.fb_icon_photo).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    AlertDialog.Builder builder = new AlertDialog.Builder(FBMainActivity.this);
                    builder.setCancelable(true).setItems(new CharSequence[] {"카메라로 촬영", "갤러리에서 선택"}, new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Item 0 opens the camera and item 1 the gallery, matching the order
                            // of the two labels.
                            if (which == 0) {
                                launchCamera();
                            } else if (which == 1) {
                                pickPhotoFromGallery();
                            }
                        }
                    });
                    builder.show();
                }
            });
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
                    startStatusPost();
                }
            });
        } else if (getIntent().getIntExtra("fbPostType", 0) == 2) {
            ((TextView)findViewById(R.id.actionbar_title)).setText("페이스북에 공유");
            if (getIntent().getStringExtra("fbShareContent") != null) {
                // Two CRLF line breaks come before the prefilled content, leaving blank lines at
                // the top for the user's own text.
                messageEdit.setText("\r\n\r\n" + getIntent().getStringExtra("fbShareContent"));
            }
            ((TextView)findViewById(R.id.link_shop_name)).setText(getIntent().getStringExtra("fbPlaceName"));
            ((TextView)findViewById(R.id.link_title)).setText(getIntent().getStringExtra("fbShareTitle"));
            ImageView image =(ImageView)findViewById(R.id.link_logo);
            imageLoader.download(getIntent().getStringExtra("fbCouponLogoUrl"), image, 4);
            findViewById(R.id.fb_tag_layout).setVisibility(View.GONE);
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
                    startSharePost();
                }
            });
        } else if (getIntent().getIntExtra("fbPostType", 0) == 3) {
            ((TextView)findViewById(R.id.actionbar_title)).setText("페이스북에 공유");
            findViewById(R.id.fb_tag_layout).setVisibility(View.GONE);
            if (getIntent().getStringExtra("fbShareContent") != null) {
               messageEdit.setText("\r\n\r\n" + getIntent().getStringExtra("fbShareContent"));
            }

            ((TextView)findViewById(R.id.link_shop_name)).setText(getIntent().getStringExtra("fbPlaceName"));
            ((TextView)findViewById(R.id.link_title)).setText(getIntent().getStringExtra("fbCouponTitle"));
            // Wraps and truncates the coupon title to two lines once its width is known at draw
            // time.
            findViewById(R.id.link_title).getViewTreeObserver().addOnPreDrawListener(new EllipsizeOnPreDraw(findViewById(R.id.link_title)));
            ImageView image =(ImageView)findViewById(R.id.link_logo);
            imageLoader.download(getIntent().getStringExtra("fbCouponLogoUrl"), image, 4);
            completeButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    InputMethodManager imm = (InputMethodManager)getSystemService(
                            Context.INPUT_METHOD_SERVICE);
                    imm.hideSoftInputFromWindow(messageEdit.getWindowToken(), 0);
                    startCouponPost();
                }
            });
        }

        mainUiContainer = (ViewGroup)findViewById(R.id.main_ui_container);
        // Restores the main container whenever the back stack becomes empty.
        fm.addOnBackStackChangedListener(new FragmentManager.OnBackStackChangedListener() {
            @Override
            public void onBackStackChanged() {
                if (fm.getBackStackEntryCount() == 0) {
                    mainUiContainer.setVisibility(View.VISIBLE);
                }
            }
        });
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        accessTokenTracker.stopTracking();

        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        if (imageLoader != null) {
            imageLoader.cancelForCaller(4);
            imageLoader.clearCache();
            imageLoader = null;
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        resumed = false;
    }

    @Override
    protected void onResume() {
        super.onResume();
        resumed = true;
        if (AccessToken.getCurrentAccessToken() != null) {

            // 메인 화면 진입
            if (userProfile == null) {
                GraphRequest request = GraphRequest.newMeRequest(AccessToken.getCurrentAccessToken(),
                    new GraphRequest.GraphJSONObjectCallback() {
                        @Override
                        public void onCompleted(JSONObject object, GraphResponse response) {
                            if (object != null) {
                                Log.i("LoginActivity", object.toString());
                                userProfile = object;
                                showUserLabel();
                                performPendingAction();
                            }
                        }
                    });
                Bundle bundle = new Bundle();
                bundle.putString("fields", "id,name");
                request.setParameters(bundle);
                request.executeAsync();
            }
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
            loginActive = true;
        } else {
            // 처음 페이지 진입
            LoginManager.getInstance().registerCallback(callbackManager, loginCallback);
            FragmentManager fm = getSupportFragmentManager();
            FragmentTransaction transaction = fm.beginTransaction();
            transaction.show(loginFragment);
            transaction.commit();
            getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(PENDING_ACTION_BUNDLE_KEY, pendingAction.name());
        outState.putString(PENDING_ACTION_TAGS_KEY, tagsString);
        if (photoUri != null)
            outState.putParcelable(PENDING_ACTION_PHOTO_URI, photoUri);
    }

    private static final String PENDING_ACTION_BUNDLE_KEY = "com.seltefen.delta:PendingAction";
    private static final String PENDING_ACTION_PHOTO_URI = "com.seltefen.delta:photo_uri";
    private static final String PENDING_ACTION_TAGS_KEY = "com.seltefen.delta:TagsString";


    /**
     * One-shot pre-draw listener that rewrites a TextView's text into at most two explicitly
     * broken lines that fit the view's width, ending with ".." when text remains.
     */
    private class EllipsizeOnPreDraw implements ViewTreeObserver.OnPreDrawListener {

        View view;

        public EllipsizeOnPreDraw(View v) {
            view = v;
        }
        @Override
        public boolean onPreDraw() {
            TextView titleLabel = (TextView)view;
            Paint paint = titleLabel.getPaint();
            String titleText = titleLabel.getText().toString();
            StringBuilder res = new StringBuilder();
            String remain = titleText;
            float width = (float)titleLabel.getWidth();
            int lineCount = 0;
            // try to fit two lines
            int cnt = Math.min(paint.breakText(remain, true, width, null), remain.length());
            res.append(remain.substring(0, cnt));
            remain = remain.substring(cnt);
            while (true) {
                // 줄바꿈 세번째 부터는 반영되지 않음
                if (remain.startsWith(" ")) {
                    remain = remain.substring(1);
                }
                if (remain.length() == 0) {
                    break;
                }
                if (++lineCount == 2) {
                    // The last character is removed to make room for the "..".
                    res.delete(res.length()-1, res.length());
                    res.append("..");
                    // 최대한 겹따옴표가 짝을 이루게 하기위한 코드
                    String resStr = res.toString();
                    int cnt2 = 0;
                    int pos = -1;
                    // Counts the quote characters kept. An odd count means a closing quote was cut
                    // off, so one is appended; for example, a title cut inside a quoted phrase
                    // gets a closing quote after the "..".
                    while (resStr.indexOf("\"", pos + 1) != -1) {
                        pos = resStr.indexOf("\"", pos + 1);
                        cnt2++;
                    }

                    if (cnt2 % 2 == 1) {
                        res.append("\"");
                    }
                    break;
                }
                cnt = Math.min(paint.breakText(remain, true, width, null), remain.length());

                res.append("\n");
                res.append(remain.substring(0, cnt));
                remain = remain.substring(cnt);
            }
            titleLabel.setText(res);
            // Removed after the first run, because setText triggers another layout and draw;
            // without the removal the already-wrapped text would be processed again. Returning
            // true lets the current draw proceed.
            view.getViewTreeObserver().removeOnPreDrawListener(this);
            return true;
        }
    }
}
