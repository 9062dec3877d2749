/*
 * Files a NOTICES report for one CAN, made of remarks and one camera photo, as a multipart upload.
 * The CAN comes from the fragment arguments and is shown read-only. The add-photo tap launches the
 * camera. onActivityResult saves the returned thumbnail to external storage, stages its path in
 * StorageManagement and rebuilds the thumbnail list from that store. Submit checks the form, shows
 * a blocking dialog, reads the host MainActivity's location, builds the parts and enqueues the
 * upload. selectedImages, sess and LoadingDialog are shared between these steps, so onCreate must
 * run before onCreateView, and showLoadingDialog must run before addFilesToList.
 */
package in.garverel.hmwssbsurvey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.app.Fragment;
import android.support.v7.app.ActionBar;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.adapter.ImageRecyclerAdapter;
import in.garverel.hmwssbsurvey.model.SelectedImages;
import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.Prefrences;
import in.garverel.hmwssbsurvey.utils.StorageManagement;
import in.garverel.hmwssbsurvey.utils.Utility;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import okhttp3.MediaType;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

/**
 * Screen for filing a NOTICES report against one CAN with remarks and exactly one photo. Captured
 * photo paths are staged in StorageManagement, and that store is emptied on create, after an
 * upload that the server accepts and on detach.
 */
public class NoticeFragment extends Fragment {
    /**
     * Request code for the camera intent; onActivityResult acts only on results that carry this
     * code together with RESULT_OK.
     */
    private int REQUEST_CAMERA = 0;
    private ImageView ivImage;
    /**
     * Database-backed store of staged photo paths; after each capture, selectedImages is rebuilt
     * from its rows.
     */
    StorageManagement sess;
    private RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    /**
     * Photos shown in the strip and sent on submit; it is created in onCreateView, and its size is
     * what limits capture to one photo.
     */
    List<SelectedImages> selectedImages;
    Bitmap bitmap;
    String encodedString;
    Spinner nonDomesticSpinner;
    Spinner conversionSpinner;
    String imgPath;
    /**
     * Set by showLoadingDialog on each submit; the no-location branch and the upload callbacks
     * dismiss whichever dialog was created last.
     */
    Dialog LoadingDialog;
    GPSTracker gps;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sess = new StorageManagement(getActivity());
        // Runs before any capture, so the first reload from the store sees only photos taken on
        // this screen.
        sess.deleteAllImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_notice, container, false);
        selectedImages = new ArrayList<SelectedImages>();
        // The fragment must be created with arguments; the CAN is put into the read-only field and
        // later sent as the can part.
        String can = getArguments().getString("CAN");
        Button addphoto;
        final AppCompatButton submit;

        addphoto = v.findViewById(R.id.button7);
        submit = v.findViewById(R.id.button6);
        final EditText noticeNo = v.findViewById(R.id.editText18);
        final EditText remarks = v.findViewById(R.id.editText19);
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Permission is asked for when the view is built, and checked again on each tap. If it is
        // missing, the tap asks for it and onRequestPermissionsResult opens the camera on a grant.
        Utility.checkPermission(getActivity());
        addphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.checkPermission(getActivity())) {
                    cameraIntent();
                }
            }
        });
        noticeNo.setText(can);
        Utility.disableEditText(noticeNo);
        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String notices = noticeNo.getText().toString();
                String remarksTxt = remarks.getText().toString();
                // Checks run in order: remarks first, then at least one photo; only when both pass
                // is the dialog shown and the request built.
                Boolean hasRemarks = Utility.validateForNull(remarksTxt);
                if (!hasRemarks) {
                    Toast toast = Toast.makeText(getActivity(), "Please Enter Remarks", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (selectedImages.size() < 1) {
                    Toast.makeText(getActivity(), "Please add atleast 1 Photo", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog cannot be cancelled by the user; the upload callbacks, or a
                    // missing location fix, dismiss it.
                    showLoadingDialog();
                    addFilesToList(notices, remarksTxt, selectedImages);
                }
            }
        });
        return v;
    }

    /**
     * Turns the form, the stored mobile number and name, and the host's location into a part map,
     * then passes it to upload. The host activity must be MainActivity, and LoadingDialog must be
     * showing.
     */
    private void addFilesToList(String can, String remarks, List<SelectedImages> files) {
        // Used only for the settings prompt; the coordinates themselves come from MainActivity.
        gps = new GPSTracker(getActivity());
        Bundle loc = ((MainActivity) getActivity()).getLocationData();

        // Bundle.getDouble returns 0.0 for a missing key, so a bundle without lati takes the
        // no-location branch below.
        Double addlati = loc.getDouble("lati");
        Double addlongi = loc.getDouble("longi");
        Log.d("Current Lati Loni", " is: " + addlati + "," + addlongi);

        // A latitude of exactly 0 counts as no location: the loading dialog is closed and the user
        // is sent to location settings instead of submitting.
        if (addlati == 0) {
            LoadingDialog.dismiss();
            gps.showSettingsAlert();
        } else {

            String submittedByMobile = Prefrences.getMobileNumber(getActivity());
            String submittedByName = Prefrences.getName(getActivity());

            // Seven text fields; each is wrapped below as a text/plain part.
            Map<String, String> maps = new HashMap<>();
            maps.put("can", can);
            maps.put("submitted_by_mobile", submittedByMobile);
            maps.put("submitted_by", submittedByName);
            maps.put("report_type", "NOTICES");
            maps.put("remarks", remarks);
            maps.put("location_latitude", String.valueOf(addlati));
            maps.put("location_longitude", String.valueOf(addlongi));

            // Part keys embed the Content-Disposition quoting so each entry becomes its own form field
            Map<String, RequestBody> map = new HashMap<>();
            for (Map.Entry<String, String> entry : maps.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                RequestBody fb = RequestBody.create(MediaType.parse("text/plain"), value);
                // For the entry remarks the key becomes name"; name="remarks.
                map.put("name\"; name=\"" + key, fb);
            }

            // Photo parts are keyed by list position: file0, file1, and so on.
            for (int i = 0; i < files.size(); i++) {

                Uri imageUri = Uri.fromFile(new File(files.get(i).getImagePath()));

                if (imageUri != null) {
                    File file = new File(imageUri.getPath());
                    // The extension is the text after the last dot, so photo.jpg gives the type
                    // image/jpg; with no dot, lastIndexOf gives -1, and the whole path is used.
                    String fileExtension = imageUri.getPath().substring(imageUri.getPath().lastIndexOf(".") + 1);
                    RequestBody fileBody = RequestBody.create(MediaType.parse("image/" + fileExtension), file);
                    // A file that no longer exists gets no part; the request is still sent with
                    // the text parts.
                    if (file.exists())
                        map.put("file" + i + "\"; filename=\"" + file.getName(), fileBody);


                }

            }


            upload(map);
        }

    }


    /**
     * Enqueues the request. Each callback first checks isAdded, so a fragment that has already
     * detached leaves the dialog and the views alone.
     */
    private void upload(Map<String, RequestBody> map) {

        Call<ResponseBody> call = GARVERELRestClient.getSurveyApi().uploadPhotosFromCan(map);
        call.enqueue(new Callback<ResponseBody>() {

            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                if (!isAdded()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    // The server refused the report: the photo and the form are kept, as on a
                    // failure.
                    onFailure(call, null);
                    return;
                }
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Data Recorded Successfully", Toast.LENGTH_SHORT).show();
                sess.deleteAllImages();
                getFragmentManager().popBackStack();
            }


            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Error Submitting Request", Toast.LENGTH_SHORT).show();

            }
        });

    }


    /**
     * Saves the small Bitmap that the camera returns in the data extra when no output file is
     * given. It is stored as a JPEG at quality 90, named by the current time in milliseconds. The
     * path is then staged, and selectedImages is rebuilt from the whole store.
     */
    private void onCaptureImageResult(Intent data) {

        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // Writes to the external storage root, which needs the storage permission that
        // Utility.checkPermission requests.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            // A photo that could not be written is not staged.
            e.printStackTrace();
            return;
        }
        sess.insertImage(destination.getAbsolutePath());
        // The list is cleared and refilled rather than appended, so it mirrors the store exactly,
        // including any rows staged earlier.
        selectedImages.clear();
        Cursor cursor = sess.getAllImages();
        int assetColumnIndex = cursor.getColumnIndex(StorageManagement.COLUMN_PATH);
        while (cursor.moveToNext()) {
            SelectedImages sl = new SelectedImages();
            sl.setImagePath(cursor.getString(assetColumnIndex));
            selectedImages.add(sl);
        }
        cursor.close();

        // A new adapter is set on each capture instead of notifying the old one.
        mAdapter = new ImageRecyclerAdapter(getActivity(), selectedImages);
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                // grantResults is empty when the permission request was interrupted, hence the
                // length check before index 0 is read.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    cameraIntent();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled captures are ignored and leave the list as it was.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA)
                onCaptureImageResult(data);
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        sess.deleteAllImages();
    }

    private void cameraIntent() {
        // The camera opens only while the list is empty; once a photo is staged, further taps only
        // show a toast.
        if (selectedImages.size() < 1) {
            Intent intent = new Intent(android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUEST_CAMERA);

        } else
            Toast.makeText(getActivity(), "You can capture maximum of 1 photo only", Toast.LENGTH_SHORT).show();
    }

    /**
     * Builds a fresh untitled, transparent and non-cancellable dialog from
     * R.layout.loading_dialog, and replaces the field's reference to any earlier one.
     */
    public void showLoadingDialog() {
        LoadingDialog = new Dialog(getActivity());
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);
        LoadingDialog.getWindow().setLayout(ActionBar.LayoutParams.WRAP_CONTENT, ActionBar.LayoutParams.WRAP_CONTENT);
        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();
    }
}
