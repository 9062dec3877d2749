/*
 * Report form for an illegal connection. The surveyor types an address and remarks, captures up to
 * three photos, and submits them with MainActivity's location fix as one multipart request. Each
 * photo is written as a JPEG file and its path stored in StorageManagement. After every capture,
 * selectedImages is rebuilt from that store and handed to ImageRecyclerAdapter, which removes
 * items from the very same list. The store is emptied on create, after a successful upload and on
 * detach, so every visit starts with no photos.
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
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.adapter.ImageRecyclerAdapter;
import in.garverel.hmwssbsurvey.model.SelectedImages;
import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.Prefrences;
import in.garverel.hmwssbsurvey.utils.StorageManagement;
import in.garverel.hmwssbsurvey.utils.Utility;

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
 * Report of an illegal connection: address, remarks and one to three camera photos, uploaded with
 * the location as report ILLEGAL CONNECTION.
 */
public class IllegalConnections extends Fragment {
    /**
     * Request code that ties the camera result back to onActivityResult.
     */
    private static final int REQUEST_CAMERA = 0;
    StorageManagement sess;
    RecyclerView mRecyclerView;
    List<SelectedImages> selectedImages;
    /**
     * Shared by showLoadingDialog and both upload callbacks, which dismiss whichever dialog was
     * shown last.
     */
    Dialog LoadingDialog;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sess = new StorageManagement(getActivity());
        // Drops photo paths left by an earlier visit, so the strip and the upload begin empty.
        sess.deleteAllImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.activity_illegal, container, false);
        // A new empty list for each view; it is refilled from the store on the next capture.
        selectedImages = new ArrayList<>();
        final EditText address = v.findViewById(R.id.address);
        final EditText remarks = v.findViewById(R.id.remarks);
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setLayoutManager(new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false));
        // Asks for storage permission as the form opens, so the grant usually arrives before the
        // first photo. The answer reaches onRequestPermissionsResult through MainActivity's
        // forwarding.
        Utility.checkPermission(getActivity());
        v.findViewById(R.id.addphoto).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the permission, checkPermission requests it and returns false. The
                // camera then opens from onRequestPermissionsResult once the grant comes back.
                if (Utility.checkPermission(getActivity()))
                    cameraIntent();
            }
        });
        v.findViewById(R.id.submit).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The first failing check sets the message, in the order address, remarks, photo
                // count. The message stays null only when all three pass, and only then is the
                // form sent.
                String message = null;
                if (!Utility.validateForNull(address.getText().toString())) {
                    message = "Address Required";
                } else if (!Utility.validateForNull(remarks.getText().toString())) {
                    message = "Please Enter Remarks";
                } else if (selectedImages.size() < 1) {
                    message = "Please add atleast 1 Photo";
                }
                if (message != null) {
                    Toast toast = Toast.makeText(getActivity(), message, Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else {
                    upload(address.getText().toString(), remarks.getText().toString());
                }
            }
        });
        return v;
    }

    private void upload(String address, String remarks) {
        // Casts the host to MainActivity, so this fragment works only inside that activity.
        Bundle loc = ((MainActivity) getActivity()).getLocationData();
        // getLocationData reports 0 when there is no fix. The user is then offered the location
        // settings and nothing is sent.
        if (loc.getDouble("lati") == 0) {
            new GPSTracker(getActivity()).showSettingsAlert();
            return;
        }
        Map<String, String> maps = new HashMap<>();
        maps.put("address", address);
        maps.put("remarks", remarks);
        maps.put("submitted_by_mobile", Prefrences.getMobileNumber(getActivity()));
        maps.put("submitted_by", Prefrences.getName(getActivity()));
        maps.put("report_type", "ILLEGAL CONNECTION");
        maps.put("location_latitude", String.valueOf(loc.getDouble("lati")));
        maps.put("location_longitude", String.valueOf(loc.getDouble("longi")));
        // Each text field becomes a text/plain part whose key ends in the field name; for example
        // "address" yields the key name"; name="address.
        Map<String, RequestBody> map = new HashMap<>();
        for (Map.Entry<String, String> entry : maps.entrySet()) {
            map.put("name\"; name=\"" + entry.getKey(), RequestBody.create(MediaType.parse("text/plain"), entry.getValue()));
        }
        // File keys are numbered by list index (file0, file1, file2), with the photo's file name
        // appended. A photo whose file no longer exists is skipped, which leaves a gap in the
        // numbering.
        for (int i = 0; i < selectedImages.size(); i++) {
            File file = new File(selectedImages.get(i).getImagePath());
            if (file.exists())
                map.put("file" + i + "\"; filename=\"" + file.getName(), RequestBody.create(MediaType.parse("image/jpg"), file));
        }
        // The dialog cannot be cancelled, so it stays up until one of the callbacks dismisses it.
        showLoadingDialog();
        GARVERELRestClient.getSurveyApi().uploadPhotosFromCan(map).enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Once the fragment is detached, getActivity is null, so a late reply is ignored.
                if (!isAdded()) {
                    return;
                }
                // A non-2xx status goes through onFailure with a null throwable, sharing its
                // dismissal and error toast.
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Data Recorded Successfully", Toast.LENGTH_SHORT).show();
                // Stored paths are cleared only after success, so a failed attempt keeps the
                // photos for a retry.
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

    private void cameraIntent() {
        // The limit of three counts the current list, so removing a photo in the strip frees a
        // slot.
        if (selectedImages.size() < 3) {
            startActivityForResult(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), REQUEST_CAMERA);
        } else {
            Toast.makeText(getActivity(), "You can capture maximum of 3 photos only", Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only a granted answer to the storage request code reopens the camera. Denials and other
        // codes are ignored, which matters because MainActivity forwards every result to every
        // fragment.
        if (requestCode == Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            cameraIntent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_CAMERA) {
            // The camera hands back a thumbnail in the "data" extra; it is kept as a JPEG file.
            Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
            // The file goes in the external storage root and is named after the current time in
            // milliseconds; writing there is why the storage permission is requested.
            File destination = new File(Environment.getExternalStorageDirectory(), System.currentTimeMillis() + ".jpg");
            try (FileOutputStream fo = new FileOutputStream(destination)) {
                // Quality 90 of 100. On an IOException the method returns before the path is
                // stored, so no entry points at a file that was never written.
                thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, fo);
            } catch (IOException e) {
                e.printStackTrace();
                return;
            }
            sess.insertImage(destination.getAbsolutePath());
            // The list is rebuilt from the store rather than appended to, so it matches every
            // stored path, including removals the adapter made through deleteEntry.
            selectedImages.clear();
            Cursor cursor = sess.getAllImages();
            while (cursor.moveToNext()) {
                SelectedImages sl = new SelectedImages();
                sl.setImagePath(cursor.getString(cursor.getColumnIndex(StorageManagement.COLUMN_PATH)));
                selectedImages.add(sl);
            }
            cursor.close();
            // A new adapter after each capture shares selectedImages with the form instead of
            // copying it.
            mRecyclerView.setAdapter(new ImageRecyclerAdapter(getActivity(), selectedImages));
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Leaving the screen forgets its photos, as onCreate also does.
        sess.deleteAllImages();
    }

    public void showLoadingDialog() {
        // Each call creates a new dialog and overwrites the field; the callbacks dismiss only the
        // newest one.
        LoadingDialog = new Dialog(getActivity());
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);
        LoadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();
    }
}
