/*
 * Builds a commercial-conversion survey form for one connection, fills it from the fragment's
 * arguments, lets the user take up to three camera photos, and sends the form, the photos and the
 * device location as one multipart request. Photo paths live in the StorageManagement store, which
 * is emptied on create, on detach and after a successful upload. After each capture,
 * selectedImages is rebuilt from that store, so the list and the store agree. The conversion
 * spinner is filled by a network call; the non-domestic spinner is filled locally from the
 * existing category. Submit validates the form, shows a blocking dialog, and then addFilesToList
 * builds the parts and hands them to upload, whose callbacks close the dialog.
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
import android.provider.MediaStore;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.adapter.ImageRecyclerAdapter;
import in.garverel.hmwssbsurvey.model.CommercialCategories;
import in.garverel.hmwssbsurvey.model.SelectedImages;
import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.ConnectionDetector;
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

public class CanFragment extends Fragment {

    /**
     * Created anew by showLoadingDialog on each valid submit. addFilesToList and the upload
     * callbacks dismiss it, so they must only run after showLoadingDialog.
     */
    Dialog LoadingDialog;
    Uri capturedimageUri;
    Spinner conversionSpinner;
    Spinner nonDomesticSpinner;
    Bitmap bitmap;
    /**
     * Request code passed to startActivityForResult and matched again in onActivityResult.
     */
    private int REQUEST_CAMERA = 0;
    String imgPath, encodedString;
    private RecyclerView mRecyclerView;
    RecyclerView.Adapter mAdapter;
    GPSTracker gps;
    StorageManagement sess;
    /**
     * In-memory copy of the paths in the image store. Its size caps captures at three, and submit
     * needs at least one entry.
     */
    List<SelectedImages> selectedImages;
    private ImageView ivImage;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Clearing the store here means a new form starts with no photos, even if an earlier form
        // left paths behind.
        sess = new StorageManagement(getActivity());
        sess.deleteAllImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        final View v = inflater.inflate(R.layout.activity_can, container, false);
        selectedImages = new ArrayList<>();
        conversionSpinner = v.findViewById(R.id.spinner);
        // The fragment must be created with an arguments bundle: getArguments() returns null
        // otherwise, and this line would throw. Each key that is missing yields null.
        String can = getArguments().getString("CAN");
        String name = getArguments().getString("NAME");
        String address = getArguments().getString("ADDRESS");
        String mobile_no = getArguments().getString("MOBILE_NO");
        String no_of_flats = getArguments().getString("NO_OF_FLATS");
        String category_id = getArguments().getString("CATEGORY_ID");
        String psize = getArguments().getString("PSIZE");
        String plinthArea = getArguments().getString("PLINTHAREA");
        String flag = getArguments().getString("flag");
        final EditText cantxt = v.findViewById(R.id.can);
        final EditText nametxt = v.findViewById(R.id.name);
        final EditText mobilenum = v.findViewById(R.id.mobilenum);
        final EditText addresstxt = v.findViewById(R.id.address);
        final EditText pipe_size = v.findViewById(R.id.psize);
        final EditText business_name = v.findViewById(R.id.businessname);
        final EditText observedflats = v.findViewById(R.id.observedflats);
        final EditText observedfloors = v.findViewById(R.id.floors);
        final EditText area_of_commercial = v.findViewById(R.id.areaofcommerical);
        final EditText noofflatstxt = v.findViewById(R.id.noofflats);
        final EditText plinth_area = v.findViewById(R.id.plintharea);
        final EditText categorytxt = v.findViewById(R.id.existing_category);
        final EditText remarks = v.findViewById(R.id.remarks);
        final TextInputLayout layout = v.findViewById(R.id.input_layout_beds);

        Button addphoto = v.findViewById(R.id.addphoto);
        Button submit = v.findViewById(R.id.submit);
        Utility.disableEditText(plinth_area);
        Utility.disableEditText(cantxt);
        Utility.disableEditText(nametxt);
        Utility.disableEditText(addresstxt);
        Utility.disableEditText(mobilenum);
        Utility.disableEditText(pipe_size);
        Utility.disableEditText(noofflatstxt);
        Utility.disableEditText(categorytxt);
        // Permission is asked for when the view is built, and checked again on each tap. If it is
        // missing, the tap asks for it and onRequestPermissionsResult starts the camera on a grant.
        Utility.checkPermission(getActivity());

        addphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                if (Utility.checkPermission(getActivity())) {
                    cameraIntent();
                }
            }
        });
        cantxt.setText(can);
        nametxt.setText(name);
        mobilenum.setText(mobile_no);
        addresstxt.setText(address);
        pipe_size.setText(psize);
        // A missing plinth area is shown, and later sent, as the text "NA".
        if (plinthArea != null) {
            plinth_area.setText(plinthArea);
        } else {
            plinth_area.setText("NA");
        }
        noofflatstxt.setText(no_of_flats);
        List<String> myList = new ArrayList<>();
        if (category_id != null) {
            categorytxt.setText(category_id);
            // The existing category decides which non-domestic options are offered. For example,
            // "M2" gives the prompt plus M3 only, "DS" gives C and N, and any other code gives all
            // three.
            if (category_id.equals("M1") || category_id.equals("M2") || category_id.equals("M4")) {
                // Index 0 is always a prompt starting with "Select". Submit rejects any choice
                // with that prefix, so real options must never begin with it.
                myList.add(0, "Select type of Non Domestic Category");
                myList.add(1, "M3-MASC-Non Domestic");

            } else if (category_id.equals("D") || category_id.equals("DM") || category_id.equals("DP") || category_id.equals("DS") || category_id.equals("U")) {
                myList.add(0, "Select type of Non Domestic Category");
                myList.add(1, "C-Commercial");
                myList.add(2, "N-Construction");

            } else {
                myList.add(0, "Select type of Non Domestic Category");
                myList.add(1, "C-Commercial");
                myList.add(2, "M3-MASC-Non Domestic");
                myList.add(3, "N-Construction");
            }
        } else {
            categorytxt.setText("NA");

        }


        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        mRecyclerView.setHasFixedSize(true);
        final RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        //One can change the Horizontal/vertical Layout for the recyclerview
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Async. The conversion spinner gets its adapter only when a successful response arrives,
        // so it has no items if the device is offline or the call fails.
        getCommercialType();
        nonDomesticSpinner = v.findViewById(R.id.commercial_activity_type_spinner);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                getActivity(), android.R.layout.simple_spinner_item, myList);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        nonDomesticSpinner.setAdapter(adapter);


        submit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                String Commareatxt = area_of_commercial.getText().toString();
                String btxt = business_name.getText().toString();
                // An empty spinner (categories not loaded, or no existing category) counts as the
                // prompt, so submit asks for a choice.
                String conspntxt = conversionSpinner.getSelectedItem() == null ? "Select" : conversionSpinner.getSelectedItem().toString();
                String nondomesticspntxt = nonDomesticSpinner.getSelectedItem() == null ? "Select" : nonDomesticSpinner.getSelectedItem().toString();
                Log.d("spinner vAlues", ":" + conspntxt + "," + nondomesticspntxt);

                Boolean hasArea = Utility.validateForNull(Commareatxt);
                Boolean hasBusinessName = Utility.validateForNull(btxt);

                // The checks run in a fixed order, and only the first failure shows a toast. For
                // example, a form missing both business name and area reports only "Business Name
                // Required".
                if (conspntxt.startsWith("Select")) {
                    Toast toast = Toast.makeText(getActivity(), "Choose Commercial Activity", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!hasBusinessName) {
                    Toast toast = Toast.makeText(getActivity(), "Business Name Required", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (!hasArea) {
                    Toast toast = Toast.makeText(getActivity(), "Area of Commercial Activity Required", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (nondomesticspntxt.startsWith("Select")) {
                    Toast toast = Toast.makeText(getActivity(), "Choose Non Domestic category", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                } else if (selectedImages.size() < 1) {
                    Toast.makeText(getActivity(), "Please add atleast 1 Photo", Toast.LENGTH_SHORT).show();
                } else {

                    // The dialog cannot be cancelled. Only the upload callbacks, or a missing location
                    // fix, dismiss it.
                    showLoadingDialog();
                    System.out.println(conversionSpinner.getSelectedItem().toString());
                    // Both spinners have a non-null selection here: a null selection becomes
                    // "Select", and that case is rejected above. The flag comes straight from the
                    // arguments.
                    addFilesToList(cantxt.getText().toString(), mobilenum.getText().toString(), plinth_area.getText().toString(), categorytxt.getText().toString(), remarks.getText().toString(), area_of_commercial.getText().toString(), business_name.getText().toString(), conversionSpinner.getSelectedItem().toString(), nonDomesticSpinner.getSelectedItem().toString(), observedflats.getText().toString(), observedfloors.getText().toString(), flag, selectedImages);
                }


            }
        });

        return v;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            // camera permission request
            case Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:

                // Android passes an empty results array when the request is interrupted, so the
                // length check comes before reading index 0.
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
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
        // A cancelled capture returns a non-OK result and is ignored, so nothing is stored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    private void onCaptureImageResult(Intent data) {
        // Takes the bitmap the camera app returns in the "data" extra. This is the small preview
        // image, not a full-size photo.
        final Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        // retrieve the captured image

        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // The bitmap is re-encoded as JPEG at quality 90 in memory, and those bytes are then
        // written to the file.
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);

        // The file name is the current time in milliseconds, so each capture gets a new file in
        // the root of external storage.
        File destination = new File(Environment.getExternalStorageDirectory(),
                System.currentTimeMillis() + ".jpg");

        FileOutputStream fo;
        try {
            destination.createNewFile();
            fo = new FileOutputStream(destination);
            fo.write(bytes.toByteArray());
            fo.close();
        } catch (IOException e) {
            // A photo that could not be written is not kept.
            e.printStackTrace();
            return;
        }

        // The path is stored before the list is rebuilt, so the new photo appears in the list
        // below.
        sess.insertImage(destination.getAbsolutePath());

        // The list is cleared and then refilled from the store's cursor, so its order follows the
        // store's query and no path appears twice.
        selectedImages.clear();

        Cursor cursor = sess.getAllImages();

        int assetColumnIndex = cursor.getColumnIndex(StorageManagement.COLUMN_PATH);

        while (cursor.moveToNext()) {

            SelectedImages sl = new SelectedImages();

            sl.setImagePath(cursor.getString(assetColumnIndex));

            selectedImages.add(sl);


        }
        cursor.close();

        // A new adapter is set after each capture, so the strip shows the rebuilt list.
        mAdapter = new ImageRecyclerAdapter(getActivity(), selectedImages);
        mRecyclerView.setAdapter(mAdapter);


    }

    /**
     * Queries the MediaStore DATA column for the given content URI and returns the first row's
     * path, or null when the query returns no rows.
     */
    public String getRealPathFromURI(Uri contentUri) {
        String res = null;
        String[] proj = {MediaStore.Images.Media.DATA};
        Cursor cursor = getActivity().getApplicationContext().getContentResolver().query(contentUri, proj, null, null, null);
        if (cursor.moveToFirst()) {
            int column_index = cursor.getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            res = cursor.getString(column_index);
        }
        cursor.close();
        return res;
    }

    private void cameraIntent() {
        // With three stored photos, this shows the limit toast instead of opening the camera.
        if (selectedImages.size() < 3) {
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            intent.putExtra(MediaStore.EXTRA_OUTPUT, capturedimageUri);
            startActivityForResult(intent, REQUEST_CAMERA);
        } else {
            Toast.makeText(getActivity(), "You can capture maximum of 3 photos only", Toast.LENGTH_SHORT).show();
        }
    }

    private void getCommercialType() {

        // When offline, or when the call fails, no categories are fetched. Only a toast is shown
        // and the conversion spinner stays empty.
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            Call<List<CommercialCategories>> call = GARVERELRestClient.getSurveyApi().getCommercialCategories();

            call.enqueue(new Callback<List<CommercialCategories>>() {
                @Override
                public void onResponse(Call<List<CommercialCategories>> call, Response<List<CommercialCategories>> response) {
                    // The response can arrive after the fragment has left its activity. Then
                    // getActivity() is null, so nothing is touched. An unsuccessful response
                    // returns without a toast, and the spinner stays empty.
                    if (!isAdded() || !response.isSuccessful()) {
                        return;
                    }

                    List<String> myList = new ArrayList<>();

                    // Each category contributes its type text in server order.
                    for (CommercialCategories list : response.body()) {
                        myList.add(list.getType());

                    }
                    ArrayAdapter<String> adapter = new ArrayAdapter<String>(
                            getActivity(), android.R.layout.simple_spinner_item, myList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // The prompt is put in front of the server's types. It starts with "Select",
                    // so submit treats it as no choice.
                    adapter.insert("Select type of commercial activity", 0);
                    adapter.notifyDataSetChanged();

                    conversionSpinner.setAdapter(adapter);

                }

                @Override
                public void onFailure(Call<List<CommercialCategories>> call, Throwable t) {
                    if (isAdded()) {
                        Toast toast = Toast.makeText(getActivity(), "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER, 0, 0);
                        toast.show();
                    }
                }
            });
        } else {
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Delete all images from the storage on detach
        sess.deleteAllImages();
    }


    private void addFilesToList(String can, String mobileNum, String plinthArea, String category, String remarks, String areaofcommercial, String business_name, String conversionCategory, String nonDomesticCategory, String observed_flats, String observed_floors, String flag, final List<SelectedImages> files) {

        // Used here only to show the location-settings alert.
        gps = new GPSTracker(getActivity());

        // The host must be MainActivity, or this cast throws. Bundle.getDouble returns 0.0 for a
        // missing key, so a missing location also counts as no fix below.
        Bundle loc = ((MainActivity) getActivity()).getLocationData();

        Double addlati = loc.getDouble("lati");
        Double addlongi = loc.getDouble("longi");

        Log.d("Current Lati Loni", " is: " + addlati + "," + addlongi);
        // A latitude of exactly 0 is treated as "no location fix". The request is not sent, the
        // loading dialog is closed, and the user is sent to location settings.
        if (addlati == 0) {
            // The dialog is dismissed here because no upload callback will run to close it.
            LoadingDialog.dismiss();
            gps.showSettingsAlert();
        } else {

            //gets the current persons details
            String submittedByMobile = Prefrences.getMobileNumber(getActivity());
            String submittedByName = Prefrences.getName(getActivity());

            // Map is used to multipart the file using okhttp3.RequestBody
            Map<String, String> maps = new HashMap<>();
            maps.put("can", can);
            maps.put("mobile_number", mobileNum);
            maps.put("plinth_area", plinthArea);
            maps.put("existing_category", category);
            maps.put("commercial_category", nonDomesticCategory);
            maps.put("type_of_commercial_activity", conversionCategory);
            maps.put("submitted_by_mobile", submittedByMobile);
            maps.put("submitted_by", submittedByName);
            maps.put("report_type", "COMMERCIAL CONVERSION");
            maps.put("no_of_flats", observed_flats);
            maps.put("no_of_floors", observed_floors);
            maps.put("remarks", remarks);
            maps.put("area_of_commercial_activity", areaofcommercial);
            maps.put("business_name", business_name);
            maps.put("location_latitude", String.valueOf(addlati));
            maps.put("location_longitude", String.valueOf(addlongi));
            maps.put("flag", flag);


            Map<String, RequestBody> map = new HashMap<>();
            // Each field becomes a text/plain part. Its key wraps the field name in quote
            // characters; for "can" the key is name"; name="can.
            for (Map.Entry<String, String> entry : maps.entrySet()) {
                String key = entry.getKey();
                String value = entry.getValue();
                // create RequestBody instance from the value
                RequestBody fb = RequestBody.create(MediaType.parse("text/plain"), value);
                // add another part within the multipart request
                map.put("name\"; name=\"" + key, fb);
            }
            // extracting the file path of the selected file
            for (int i = 0; i < files.size(); i++) {
                Uri imageUri = Uri.fromFile(new File(files.get(i).getImagePath()));
                if (imageUri != null) {
                    final File file = new File(imageUri.getPath());

                    // Takes the text after the last dot. For ".../1700000000000.jpg" this gives
                    // "jpg", so the media type is "image/jpg".
                    String fileExtension = imageUri.getPath().substring(imageUri.getPath().lastIndexOf(".") + 1);

                    // create RequestBody instance from file
                    final RequestBody fileBody = RequestBody.create(MediaType.parse("image/" + fileExtension), file);

                    // A file that no longer exists is skipped but keeps its index. For example, if
                    // the second of three is missing, only file0 and file2 are sent. For i = 0 and
                    // 1700000000000.jpg, the key is file0"; filename="1700000000000.jpg.
                    if (file.exists()) {
                        //Here Key is Important, it should be passed as file0,file1 as per number of the files
                        map.put("file" + (i) + "\"; filename=\"" + file.getName(), fileBody);
                    }
                }
            }

            upload(map);
        }
    }

    private void upload(Map<String, RequestBody> map) {

        // One request carries every text part and every photo part in the map.
        Call<ResponseBody> call = GARVERELRestClient.getSurveyApi().uploadPhotosFromCan(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Skips all UI work once the fragment has left its activity. The dialog is not
                // dismissed in that case.
                if (!isAdded()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    // The server refused the report: kept as on a failure.
                    onFailure(call, null);
                    return;
                }

                // On success, the dialog closes, the stored photos are removed, and the back stack
                // pops back to the previous screen.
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
                // On failure, the stored photos are kept, so the user can submit again without new
                // captures.
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Error Submitting Request", Toast.LENGTH_SHORT).show();
            }
        });
    }


    public void showLoadingDialog() {
        LoadingDialog = new Dialog(getActivity());
        // The title feature must be requested before setContentView, or Android throws.
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);

        Window window = LoadingDialog.getWindow();
        window.setLayout(WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT);

        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();


    }
}
