/*
 * Collects a sewerage survey of a commercial property, with up to three camera photos, and uploads
 * it with the device location as one multipart request. Category names are fetched from the server
 * into a spinner. The chosen category decides whether a beds field, a rooms field or neither is
 * shown and required. On submit the fields are checked in a fixed order, a loading dialog opens,
 * and addFilesToList reads the location from the hosting MainActivity, builds a map of text and
 * image parts, and hands it to upload, whose callbacks close the dialog. Photo paths are kept in
 * StorageManagement and mirrored in selectedImages, which drives both the thumbnail strip and the
 * three-photo limit.
 */
package in.garverel.hmwssbsurvey;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.support.v4.app.Fragment;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.Spinner;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.adapter.ImageRecyclerAdapter;
import in.garverel.hmwssbsurvey.model.Categories;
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

/**
 * The hosting activity must be a MainActivity, because addFilesToList casts getActivity() to it to
 * read the location bundle.
 */
public class SewerageFragment extends Fragment {
    EditText noofbeds,noofrooms,ownername,address,ownermobileno,businessname,plinthareaofbusiness,comments;
    String imgPath, encodedString;
    Bitmap bitmap;
    GPSTracker gps;
    /**
     * Built anew by showLoadingDialog on each accepted submit and null before the first one. Since
     * it cannot be cancelled, code must dismiss it on every path after a submit.
     */
    Dialog LoadingDialog;
    RecyclerView.Adapter mAdapter;
    private RecyclerView mRecyclerView;
    private ImageView ivImage;
    /**
     * In-memory copy of the paths held in sess, rebuilt after each capture. Its size is the photo
     * count used by the submit check and by the limit in cameraIntent.
     */
    List<SelectedImages> selectedImages;
    /**
     * Holds the captured image paths between captures. Images are added by onCaptureImageResult
     * and read back through a cursor.
     */
    StorageManagement sess;
    Spinner spinner,nonDomesticSpinner,conversionSpinner;
    /**
     * Request code for the camera intent; onActivityResult only acts on results that carry this
     * code.
     */
    private int REQUEST_CAMERA = 0;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        sess = new StorageManagement(getActivity());
        // Stored image paths are cleared when the fragment is created, on detach, and after an
        // accepted upload. A new form therefore never shows photos from an earlier one.
        sess.deleteAllImages();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_sewerage, container, false);

        selectedImages = new ArrayList<>();
        spinner = v.findViewById(R.id.spinner);
        noofrooms = v.findViewById(R.id.no_of_rooms);
        noofbeds = v.findViewById(R.id.no_of_beds);
        ownername = v.findViewById(R.id.ownername);
        businessname = v.findViewById(R.id.bizName);
        address = v.findViewById(R.id.address);
        ownermobileno = v.findViewById(R.id.ownermobileno);
        plinthareaofbusiness = v.findViewById(R.id.businessplintharea);
        comments = v.findViewById(R.id.comments);
        final AppCompatButton nocansubmitbtn = v.findViewById(R.id.nocansubmit);
        Button addphoto = v.findViewById(R.id.button7);
        mRecyclerView = v.findViewById(R.id.my_recycler_view);
        /* This will improves performance if you know that changes in content
         * do not change the layout size of the RecyclerView*/
        mRecyclerView.setHasFixedSize(true);
        // Thumbnails of captured photos scroll sideways in a single row.
        RecyclerView.LayoutManager mLayoutManager = new LinearLayoutManager(getActivity(), LinearLayoutManager.HORIZONTAL, false);
        mRecyclerView.setLayoutManager(mLayoutManager);
        // Permission is asked for when the view is built, and checked again on each tap. If it is
        // granted later, onRequestPermissionsResult opens the camera.
        Utility.checkPermission(getActivity());
        addphoto.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (Utility.checkPermission(getActivity()))
                    cameraIntent();
            }
        });

        // The call is asynchronous, so the spinner stays empty until it returns; a submit made
        // before then is stopped by the Select fallback below.
        getCategories();

        // Uses the same name prefixes as the submit checks. The prompt at index 0, or any other
        // type, hides both count fields.
        spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {
            @Override
            public void onItemSelected(AdapterView<?> parentView, View selectedItemView, int position, long id) {
                String selectitem = spinner.getSelectedItem().toString();
                if(selectitem.startsWith("Hospitals")){
                    noofbeds.setVisibility(View.VISIBLE);
                    noofrooms.setVisibility(View.GONE);
                }else if(selectitem.startsWith("Hotels")){
                    noofbeds.setVisibility(View.GONE);
                    noofrooms.setVisibility(View.VISIBLE);
                }else{
                    noofbeds.setVisibility(View.GONE);
                    noofrooms.setVisibility(View.GONE);
                }
            }
            @Override
            public void onNothingSelected(AdapterView<?> arg0) {
            }
        });

        nocansubmitbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Hidden fields are still read and sent. For a type other than Hotels or Hospitals
                // their text, usually empty, goes out unchanged.
                String bedstxt = noofbeds.getText().toString();
                String roomstxt = noofrooms.getText().toString();
                String ownrnmtxt = ownername.getText().toString();
                String addtxt = address.getText().toString();
                String ownermobiletxt = ownermobileno.getText().toString();
                String biznmtxt = businessname.getText().toString();
                String plinthtxt = plinthareaofbusiness.getText().toString();
                String cmtstxt = comments.getText().toString();
                // With no categories loaded the spinner is empty, which counts as the prompt.
                String commerentity = spinner.getSelectedItem() == null ? "Select" : spinner.getSelectedItem().toString();


                // Each flag is true when Utility.validateForNull accepts the text. The chain below
                // tests them in order, and only the first failure gets a toast.
                Boolean hasBeds = Utility.validateForNull(bedstxt);
                Boolean hasRooms = Utility.validateForNull(roomstxt);
                Boolean hasOwnerName = Utility.validateForNull(ownrnmtxt);
                Boolean hasAddress = Utility.validateForNull(addtxt);
                Boolean hasMobile = Utility.validateForNull(ownermobiletxt);
                Boolean hasBusinessName = Utility.validateForNull(biznmtxt);
                Boolean hasPlinthArea = Utility.validateForNull(plinthtxt);
                Boolean hasComments = Utility.validateForNull(cmtstxt);

                if(!hasOwnerName){
                    Toast t1 = Toast.makeText(getActivity(), "Owner/Contact Name Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasBusinessName){
                    Toast t1 = Toast.makeText(getActivity(), "Business Name Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasAddress){
                    Toast t1 = Toast.makeText(getActivity(), "Address Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasMobile || ownermobiletxt.length()<10){
                    Toast t1 = Toast.makeText(getActivity(), "Mobile Number Must be 10 Digits", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(commerentity.startsWith("Select")){
                    Toast t1 = Toast.makeText(getActivity(), "Choose Commercial Entity", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasRooms && commerentity.startsWith("Hotels")){
                    Toast t1 = Toast.makeText(getActivity(), "Number of Rooms Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasBeds && commerentity.startsWith("Hospitals")){
                    Toast t1 = Toast.makeText(getActivity(), "Number of Beds Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(!hasPlinthArea){
                    Toast t1 = Toast.makeText(getActivity(), "Plinth Area Required", Toast.LENGTH_LONG);
                    t1.setGravity(Gravity.CENTER,0,0);
                    t1.show();
                }else if(selectedImages.size() < 1){
                    Toast.makeText(getActivity(), "Please add atleast 1 Photo", Toast.LENGTH_SHORT).show();
                } else {
                    // The dialog is dismissed in the upload callbacks, or when there is no location
                    // fix.
                    showLoadingDialog();
                    // getSelectedItem is non-null here, because the Select check above has already
                    // passed.
                    addFilesToList(bedstxt,roomstxt,ownrnmtxt,addtxt,ownermobiletxt,biznmtxt,plinthtxt,cmtstxt,spinner.getSelectedItem().toString(),selectedImages);
                }
            }
        });

        return v;

    }

    /**
     * Loads category names from the server into the spinner. With no connection or a failed call,
     * only a toast is shown and the spinner stays unfilled.
     */
    private void getCategories() {
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            Call<List<Categories>> call = GARVERELRestClient.getSurveyApi().getCategories();
            call.enqueue(new Callback<List<Categories>>() {
                @Override
                public void onResponse(Call<List<Categories>> call, final Response<List<Categories>> response) {
                    // The reply can arrive after the fragment is detached, when getActivity would
                    // return null. An error status is dropped without a message.
                    if (!isAdded() || !response.isSuccessful()) {
                        return;
                    }
                    final List<String> myList = new ArrayList<String>();
                    // Each category adds its property type string, in the order the server
                    // returned them.
                    for (Categories list : response.body()) {
                        myList.add(list.getPropertyType());
                    }
                    // Add categories to the spinner, with a prompt entry first
                    ArrayAdapter<String> adapter = new ArrayAdapter<>(getActivity(), android.R.layout.simple_spinner_item, myList);
                    adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
                    // Inserted after the adapter is built so the prompt sits at index 0. The
                    // spinner selects that index by default, and the submit check rejects it by
                    // its Select prefix.
                    adapter.insert("Select type of commercial Entity",0);
                    adapter.notifyDataSetChanged();
                    spinner.setAdapter(adapter);
                }

                @Override
                public void onFailure(Call<List<Categories>> call, Throwable t) {
                    if (isAdded()) {
                        Toast toast = Toast.makeText(getActivity(), "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
                        toast.setGravity(Gravity.CENTER,0,0);
                        toast.show();
                    }
                }
            });
        } else {
            // Uses the application context for the toast rather than the activity.
            Toast toast = Toast.makeText(getActivity().getApplicationContext(), "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER,0,0);
            toast.show();
        }
    }

    /**
     * Build the multipart parts for the form fields and photos, then upload
     **/
    private void addFilesToList(String beds, String rooms, String ownername, String address, String ownermobile, String businessname, String plinth, String comments, String type_of_commercial_activity, List<SelectedImages> files) {
        // Only used to show the settings alert when there is no location fix.
        gps = new GPSTracker(getActivity());
        // Bundle.getDouble returns 0.0 for a missing key, so a bundle without lati also takes the
        // no-fix branch below.
        final Bundle loc = ((MainActivity)getActivity()).getLocationData();
        Double addlati = loc.getDouble("lati");
        Double addlongi = loc.getDouble("longi");
        Log.d("Current Lati Loni"," is: "+addlati+","+addlongi);
        // A latitude of exactly 0.0 counts as no location fix. The loading dialog is closed, the
        // settings alert is shown and nothing is uploaded.
        if(addlati == 0.0){
            //if location is missing
            LoadingDialog.dismiss();
            gps.showSettingsAlert();
        }else{
            // The surveyor's identity comes from stored preferences, not from the form.
            String submittedByMobile = Prefrences.getMobileNumber(getActivity());
            String submittedByName = Prefrences.getName(getActivity());
            // Every value is sent as plain text, including the coordinates, which String.valueOf
            // turns into text such as 12.5.
            Map<String, String> maps = new HashMap<>();
            maps.put("no_of_beds",beds);
            maps.put("no_of_rooms",rooms);
            maps.put("business_name", businessname);
            maps.put("address", address);
            maps.put("area_of_commercial_activity",plinth);
            maps.put("type_of_commercial_activity", type_of_commercial_activity);
            maps.put("owner_name", ownername);
            maps.put("mobile_number", ownermobile);
            maps.put("submitted_by_mobile", submittedByMobile);
            maps.put("submitted_by",submittedByName);
            maps.put("report_type", "SEWERAGE");
            maps.put("remarks",comments);
            maps.put("location_latitude",String.valueOf(addlati));
            maps.put("location_longitude",String.valueOf(addlongi));
            // Each key holds the part name together with header text; the values are the request
            // bodies.
            Map<String, RequestBody> map = new HashMap<>();
            for(Map.Entry<String, String> entry : maps.entrySet()){
                String key = entry.getKey();
                String value = entry.getValue();
                // create RequestBody instance from the field value
                RequestBody fb = RequestBody.create(MediaType.parse("text/plain"), value);
                // add another part within the multipart request
                map.put("name" + "\"; name=\""+key,fb);
            }
            // The index keeps photo part names distinct: file0, file1 and file2 for the
            // three-photo maximum.
            for (int i = 0; i < files.size(); i++) {
                final Uri uri = Uri.fromFile(new File(files.get(i).getImagePath()));
                if (uri != null) {
                    final File file = new File(uri.getPath());
                    // The text after the last dot gives the media subtype, so a path ending in
                    // 123.jpg yields image/jpg.
                    String extn = uri.getPath().substring(uri.getPath().lastIndexOf(".") + 1);
                    RequestBody fileBody = RequestBody.create(MediaType.parse("image/" + extn), file);
                    // A path whose file no longer exists adds no part, so fewer photos than were
                    // captured can be sent. A photo part key looks like file0"; filename="123.jpg.
                    if (file.exists()) {
                        // add another part within the multipart request
                        map.put("file" + i + "\"; filename=\""+file.getName(),fileBody);
                    }
                }
            }
            upload(map);
        }
    }

    /**
     * API call to upload Data
     **/
    private void upload(Map<String, RequestBody> map) {
        // The reply body is never read; only whether the call succeeds decides the outcome.
        Call<ResponseBody> call = GARVERELRestClient.getSurveyApi().uploadPhotosFromCan(map);
        call.enqueue(new Callback<ResponseBody>() {
            @Override
            public void onResponse(Call<ResponseBody> call, Response<ResponseBody> response) {
                // Retrofit calls onResponse for any HTTP reply, not just success codes. Only a
                // success clears the stored images and pops the fragment; a refusal is handled as
                // a failure.
                if (!isAdded()) {
                    return;
                }
                if (!response.isSuccessful()) {
                    onFailure(call, null);
                    return;
                }
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Data Recorded Successfully", Toast.LENGTH_SHORT).show();
                // Stored paths are cleared before leaving, so the next form starts with no photos.
                sess.deleteAllImages();
                getFragmentManager().popBackStack();
            }

            @Override
            public void onFailure(Call<ResponseBody> call, Throwable t) {
                if (!isAdded()) {
                    return;
                }
                // The form fields and photos are left in place, so the user can submit again.
                LoadingDialog.dismiss();
                Toast.makeText(getActivity(), "Error Submitting Request", Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Reads the bitmap from the result's data extra, which holds a small thumbnail because no
     * output file was given to the camera. It is saved as a JPEG at quality 90 in the external
     * storage root, named by the current time in milliseconds, for example 123456.jpg.
     */
    private void onCaptureImageResult(Intent data) {
        Bitmap thumbnail = (Bitmap) data.getExtras().get("data");
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        thumbnail.compress(Bitmap.CompressFormat.JPEG, 90, bytes);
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
        // The list is cleared and rebuilt from every stored path, so it always matches storage. A
        // new adapter then replaces the old one.
        sess.insertImage(destination.getAbsolutePath());
        selectedImages.clear();
        Cursor cursor = sess.getAllImages();
        // The column index is looked up once and reused for each row of the cursor.
        int assetColumnIndex = cursor.getColumnIndex(StorageManagement.COLUMN_PATH);
        while (cursor.moveToNext()) {
            SelectedImages sl = new SelectedImages();
            sl.setImagePath(cursor.getString(assetColumnIndex));
            selectedImages.add(sl);
        }
        cursor.close();
        //assign array list to adapter:
        mAdapter = new ImageRecyclerAdapter(getActivity(), selectedImages);
        //set the adapter to the recycler view object:
        mRecyclerView.setAdapter(mAdapter);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Only the storage permission request is handled. A grant opens the camera just as a tap
        // on the photo button would, with the same three-photo limit.
        switch (requestCode) {
            case Utility.MY_PERMISSIONS_REQUEST_WRITE_EXTERNAL_STORAGE:
                if(grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                    cameraIntent();
                }
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // A cancelled or failed capture returns another result code and is ignored.
        if (resultCode == Activity.RESULT_OK) {
            if (requestCode == REQUEST_CAMERA) {
                onCaptureImageResult(data);
            }
        }
    }

    @Override
    public void onDetach() {
        super.onDetach();
        // Clears the stored paths when the fragment leaves its activity, so a later instance does
        // not show this form's photos.
        sess.deleteAllImages();
    }

    private void cameraIntent(){
        // With 0, 1 or 2 photos held the camera opens; with 3 only the toast is shown.
        if(selectedImages.size() < 3){
            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
            startActivityForResult(intent, REQUEST_CAMERA);
        }else{
            Toast.makeText(getActivity(), "You can capture maximum of 3 photos only", Toast.LENGTH_SHORT).show();
        }
    }

    public void showLoadingDialog(){
        // A fresh dialog replaces the field each time it is shown. Back presses and outside
        // touches cannot close it, so only addFilesToList or the upload callbacks dismiss it.
        LoadingDialog = new Dialog(getActivity());
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);
        LoadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT,ViewGroup.LayoutParams.WRAP_CONTENT);
        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();
    }
}
