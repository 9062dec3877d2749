/*
 * Lists nearby CAN entries and looks up a CAN or notice number, in one of two modes chosen by the
 * "frgtype" argument. Mode 1 fetches nearby CANs from the device location into a swipe-to-refresh
 * list, and offers a nine-character search that validates a CAN before opening its survey form.
 * Any other mode hides the list and search and offers only a notice lookup. Each lookup shows a
 * non-cancelable loading dialog and enqueues a Retrofit call through GARVERELRestClient. Its
 * callback dismisses the dialog, then either puts another fragment into R.id.container with a
 * back-stack entry or shows a toast. The search runs a validation call, may ask for confirmation,
 * then calls getCanData, which fetches the details and opens CanFragment.
 */
package in.garverel.hmwssbsurvey;

import android.app.Dialog;
import android.content.DialogInterface;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.support.design.widget.TextInputLayout;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.AppCompatButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.text.InputFilter;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.EditText;
import android.widget.TextView;
import android.widget.Toast;

import in.garverel.hmwssbsurvey.adapter.NearCan;
import in.garverel.hmwssbsurvey.adapter.NearestCansRecycleViewAdapter;
import in.garverel.hmwssbsurvey.model.CANResponse;
import in.garverel.hmwssbsurvey.model.GeoLocationResponse;
import in.garverel.hmwssbsurvey.model.NoticeCanResponse;
import in.garverel.hmwssbsurvey.model.ValidationResponse;
import in.garverel.hmwssbsurvey.service.GARVERELRestClient;
import in.garverel.hmwssbsurvey.utils.ConnectionDetector;

import java.util.ArrayList;
import java.util.List;

import retrofit2.Call;
import retrofit2.Callback;
import retrofit2.Response;

public class SurveyFragment extends Fragment implements SwipeRefreshLayout.OnRefreshListener {
    GPSTracker gps;
    SwipeRefreshLayout swip;
    RecyclerView recList;
    AppCompatButton searchBtn,noticeBtn;
    EditText can;
    /**
     * Starts at 1 and is replaced in onCreateView by the "frgtype" argument before initializeView
     * reads it.
     */
    int fragtype=1;

    /**
     * Holds the dialog created by the latest showLoadingDialog call, so every dismiss in the
     * callbacks acts on whichever dialog was shown last.
     */
    Dialog LoadingDialog;
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        final View v = inflater.inflate(R.layout.activity_survey, container, false);
        // getArguments() is null when no bundle was set, so the fragment must be created with one.
        // A bundle without "frgtype" falls back to mode 1.
        fragtype = getArguments().getInt("frgtype", 1);
        initializeView(v);
        return v;
    }

    private void initializeView(View v) {
        recList = v.findViewById(R.id.nearcanList);
        swip = v.findViewById(R.id.swipe_refresh_layout);

        can = v.findViewById(R.id.editText2);
        TextView nearesttitle = v.findViewById(R.id.NearestTitle);
        TextInputLayout txtinplyt = v.findViewById(R.id.input_layout_sercannotice);
        searchBtn = v.findViewById(R.id.searchBtn);
        noticeBtn = v.findViewById(R.id.noticeBtn);
        can.getText().clear();

        if (fragtype == 1) {

            // Mode 1 sets up the vertical list, the refresh gesture and a nine-character cap on
            // the field, and starts the first location lookup.
            LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity().getApplicationContext());
            layoutManager.setOrientation(LinearLayoutManager.VERTICAL);
            recList.setLayoutManager(layoutManager);
            // With this cap and the length check in the search listener, only input of exactly
            // nine characters reaches the server.
            InputFilter[] filterArray = new InputFilter[1];
            filterArray[0] = new InputFilter.LengthFilter(9);
            can.setFilters(filterArray);
            swip.setOnRefreshListener(this);
            noticeBtn.setVisibility(View.GONE);
            doNearestRefresh();
            // Posted to the view's message queue so the indicator is turned on after the view is
            // attached. The getGeoLocations callbacks turn it off.
            swip.post(new Runnable() {
                          @Override
                          public void run() {
                              swip.setRefreshing(true);
                          }
                      }
            );
        }
        else
        {
            // Mode 2 sets no length filter, so the notice lookup accepts any entry of six or more
            // characters.
            searchBtn.setVisibility(View.GONE);
            txtinplyt.setHint("Enter CAN/Notice Number");
            nearesttitle.setVisibility(View.GONE);
            swip.setVisibility(View.GONE);
        }
        searchBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Captured as final so the dialog buttons and later calls use the number as it was
                // at the click, even if the field changes meanwhile.
                final String can_no=can.getText().toString();
                // For example, "12345678" (8 characters) is refused with a toast, and no call is
                // made.
                if(can_no.length()<9)
                {
                    Toast.makeText(getActivity(), "Invalid CAN Number", Toast.LENGTH_SHORT).show();
                }
                else {

                    showLoadingDialog();
                    Call<ValidationResponse> call = GARVERELRestClient.getSurveyApi().getValidateCan(can_no);
                    call.enqueue(new Callback<ValidationResponse>() {
                        @Override
                        public void onResponse(Call<ValidationResponse> call, Response<ValidationResponse> response) {
                            // A screen that was left while the call ran has no activity to show on.
                            if (!isAdded()) {
                                return;
                            }
                            if (response.code() == 200) {
                                // The flag is matched with contains, so any value holding the
                                // marker text counts. NOTICE_ALREADY_GENERATED blocks the update,
                                // OVERWRITE_CAN asks first, and anything else goes straight on
                                // with flag "0".
                                if(response.body().getNOTICE_GENERATED_FLAG().contains("NOTICE_ALREADY_GENERATED"))
                                {
                                    LoadingDialog.dismiss();
                                    Toast.makeText(getActivity(), "Notice Already Generated. Cannot update", Toast.LENGTH_LONG).show();
                                }
                                else
                                if(response.body().getNOTICE_GENERATED_FLAG().contains("OVERWRITE_CAN"))
                                {
                                    LoadingDialog.dismiss();
                                    AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
                                    builder.setTitle("Survey Already Completed on this CAN");
                                    builder.setMessage("Would you like to update it?");
                                    builder.setPositiveButton("Yes",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    // "Yes" fetches the CAN details with flag "1", which
                                                    // CanFragment receives as its "flag" argument to
                                                    // mark the overwrite path.
                                                    getCanData(can_no,"1");
                                                }
                                            });
                                    builder.setNegativeButton("No",
                                            new DialogInterface.OnClickListener() {
                                                @Override
                                                public void onClick(DialogInterface dialog, int which) {
                                                    LoadingDialog.dismiss();
                                                }
                                            });
                                    builder.show();
                                }
                                else
                                {
                                    LoadingDialog.dismiss();
                                    getCanData(can_no,"0");
                                }
                            } else {
                                LoadingDialog.dismiss();
                                getCanData(can_no,"0");
                            }
                        }

                        @Override
                        public void onFailure(Call<ValidationResponse> call, Throwable t) {
                            if (isAdded()) {
                                LoadingDialog.dismiss();
                            }

                        }
                    });
                }
            }
        });

        noticeBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                String can_no=can.getText().toString();
                // Six is the minimum here. There is no upper limit, so longer notice numbers pass.
                if(can_no.length()<6)
                {
                    Toast.makeText(getActivity(), "Invalid CAN/Notice Number", Toast.LENGTH_SHORT).show();
                }
                else {

                    showLoadingDialog();
                    Call<NoticeCanResponse> call = GARVERELRestClient.getSurveyApi().getNoticeStatus(can_no);
                    call.enqueue(new Callback<NoticeCanResponse>() {
                        @Override
                        public void onResponse(Call<NoticeCanResponse> call, Response<NoticeCanResponse> response) {
                            if (!isAdded()) {
                                return;
                            }
                            if (response.code() == 200) {

                                Fragment fragment = new NoticeFragment();
                                Bundle args = new Bundle();
                                // Reads the field again when the answer arrives rather than using
                                // can_no. Any edit made while the call ran is therefore what
                                // NoticeFragment gets.
                                args.putString("CAN", can.getText().toString());
                                fragment.setArguments(args);
                                FragmentManager fm = getActivity().getSupportFragmentManager();
                                FragmentTransaction ft = fm.beginTransaction();
                                ft.replace(R.id.container, fragment);
                                // The dialog is dismissed and the field cleared before the commit,
                                // so a return through the back stack finds an empty field.
                                LoadingDialog.dismiss();
                                can.setText("");
                                ft.addToBackStack(null);
                                // Unlike commit(), this does not throw when the activity has
                                // already saved its state, so an answer arriving then still
                                // changes the screen.
                                ft.commitAllowingStateLoss();
                            }
                            else
                            {
                                // Any status other than 200 is reported with a single message,
                                // whether the number is unknown or no notice exists yet.
                                LoadingDialog.dismiss();
                                Toast.makeText(getActivity(), "Invalid CAN/ Notice Not Yet Generated", Toast.LENGTH_SHORT).show();
                            }
                        }

                        @Override
                        public void onFailure(Call<NoticeCanResponse> call, Throwable t) {
                            if (isAdded()) {
                                LoadingDialog.dismiss();
                            }
                        }
                    });
                }
            }
        });
    }

    /**
     * Checks connectivity first and only then shows its own loading dialog. Callers have already
     * dismissed theirs, so LoadingDialog now points to this new one. The flag is passed unchanged
     * into the "flag" argument of CanFragment.
     */
    private void getCanData(String can_no, final String flag) {
        if (ConnectionDetector.isConnectingToInternet(getActivity())) {
            showLoadingDialog();
            Call<CANResponse> canResponseCall = GARVERELRestClient.getSurveyApi().getCanDetails(can_no);
            canResponseCall.enqueue(new Callback<CANResponse>() {
                @Override
                public void onResponse(Call<CANResponse> call, Response<CANResponse> response) {
                    // A screen that was left while the call ran has no activity to show on. One
                    // in the background still opens the form, shown on return.
                    if (!isAdded()) {
                        return;
                    }
                    if (response.code() == 200) {

                        Fragment fragment = new CanFragment();
                        Bundle args = new Bundle();
                        // Each field of the CANResponse goes into a named argument for
                        // CanFragment. For example, getAdress() fills "ADDRESS" and
                        // getRbstcategoryid() fills "CATEGORY_ID".
                        args.putString("CAN", response.body().getCan());
                        args.putString("NAME", response.body().getName());
                        args.putString("ADDRESS", response.body().getAdress());
                        args.putString("MOBILE_NO", response.body().getSpmobileno());
                        args.putString("NO_OF_FLATS", response.body().getNoofflatsformsb());
                        args.putString("PSIZE", response.body().getPsize());
                        args.putString("CATEGORY_ID", response.body().getRbstcategoryid());
                        args.putString("PLINTHAREA", response.body().getPlintharea());
                        args.putString("flag", flag);
                        fragment.setArguments(args);
                        FragmentManager fm = getActivity().getSupportFragmentManager();
                        FragmentTransaction ft = fm.beginTransaction();
                        ft.replace(R.id.container, fragment);
                        // The back-stack entry lets Back return from the form to this list.
                        ft.addToBackStack(null);
                        LoadingDialog.dismiss();
                        can.setText("");
                        ft.commitAllowingStateLoss();
                    } else {
                        // Every non-200 answer gets the same toast, covering both unknown CANs and
                        // the non-domestic case named in its text.
                        LoadingDialog.dismiss();
                        Toast.makeText(getActivity(), "Non Domestic/Invalid CAN Number", Toast.LENGTH_SHORT).show();
                    }

                }

                @Override
                public void onFailure(Call<CANResponse> call, Throwable t) {
                    if (!isAdded()) {
                        return;
                    }
                    // A transport failure is shown as a centered, long toast suggesting lost
                    // connectivity.
                    LoadingDialog.dismiss();
                    Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                            "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
                    toast.setGravity(Gravity.CENTER, 0, 0);
                    toast.show();
                }
            });
        }
        else
        {
            // When the device reports no connection, no dialog is shown and no request is sent;
            // only the centered toast appears.
            Toast toast = Toast.makeText(getActivity().getApplicationContext(),
                    "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        }
    }

    /**
     * Creates a new GPSTracker on every refresh. The coordinates default to 0.0 and are only sent
     * once a location is available.
     */
    private void doNearestRefresh() {
        gps = new GPSTracker(getActivity());
        Double addlati = 0.0;
        Double addlongi = 0.0;
        if(gps.canGetLocation()) {

            addlati = gps.getLatitude();
            addlongi = gps.getLongitude();
            Log.d("Location is", ":" + addlati + "," + addlongi);
            // The coordinates go to the server as decimal strings, for example 17.385 becomes
            // "17.385".
            getGeoLocations(String.valueOf(addlati), String.valueOf(addlongi));
        } else {

            // Without a location, no request is sent; instead a prompt to change the location
            // settings is shown.
            gps.showSettingsAlert();
        }
    }

    /**
     * Runs the nearby-CAN query for the given coordinates and fills recList with the result.
     */
    private void  getGeoLocations(String latitude, String longitude) {

        Call<List<GeoLocationResponse>> call = GARVERELRestClient.getSurveyApi().getGeoLocations(latitude, longitude);
        call.enqueue(new Callback<List<GeoLocationResponse>>() {
            @Override
            public void onResponse(Call<List<GeoLocationResponse>> call, Response<List<GeoLocationResponse>> response) {
                // Each refresh builds a new list and adapter, replacing the previous rows. An
                // empty response gives an empty list; a refused one keeps the rows shown.
                if (!response.isSuccessful()) {
                    swip.setRefreshing(false);
                    return;
                }
                // Typed as List<Object> because the adapter decides each row's kind at runtime
                // with instanceof.
                List<Object> items = new ArrayList<Object>();
                for(GeoLocationResponse geoResponse : response.body())
                {
                    // Each server entry becomes a NearCan holding its CAN, name and address, in
                    // the order received.
                    items.add(new NearCan(geoResponse.getCan(),geoResponse.getName(),geoResponse.getAdress()));
                }
                NearestCansRecycleViewAdapter adapter = new NearestCansRecycleViewAdapter(items);
                recList.setAdapter(adapter);
                // The refresh indicator is cleared whenever an answer or a failure comes.
                swip.setRefreshing(false);

            }

            @Override
            public void onFailure(Call<List<GeoLocationResponse>> call, Throwable t) {
                // The indicator is cleared even when the fragment is detached; the toast is shown
                // only while an activity is attached.
                swip.setRefreshing(false);
                if (isAdded()) {
                    Toast.makeText(getActivity(), "Oops :( Device might not be connected to Internet !", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    /**
     * Builds a new dialog on each call and overwrites the field, so an earlier dialog that was not
     * dismissed loses its reference. It needs an attached activity.
     */
    public void showLoadingDialog() {
        LoadingDialog = new Dialog(getActivity());
        LoadingDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        LoadingDialog.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));
        LoadingDialog.setContentView(R.layout.loading_dialog);
        LoadingDialog.getWindow().setLayout(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        // Neither Back nor a touch outside closes it, so only the code's own dismiss calls remove
        // it.
        LoadingDialog.setCancelable(false);
        LoadingDialog.setCanceledOnTouchOutside(false);
        LoadingDialog.show();
    }

    @Override
    public void onRefresh() {
        doNearestRefresh();
    }
}
