/*
 * Shows a home screen whose four buttons each open a survey screen in the activity's container. No
 * screen opens without a location fix. Each tap reads the current location from MainActivity. A
 * latitude of 0 counts as no fix and shows the GPS settings alert instead. Two buttons open
 * SurveyFragment, told apart by an "frgtype" argument of 1 or 2. The sewerage and
 * illegal-connection buttons open their own fragments with no arguments. Each replacement is added
 * to the back stack, so Back returns to this screen.
 */
package in.garverel.hmwssbsurvey;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.support.v7.widget.AppCompatButton;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

public class DashFragment extends Fragment {


    GPSTracker gps;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {



        View v=inflater.inflate(R.layout.activity_dash, container, false);
        initializeView(v);
        return v;
    }



    private  void  initializeView(View v){
        AppCompatButton  domtocommconv = v.findViewById(R.id.commercialConversion);
        AppCompatButton  noticAck = v.findViewById(R.id.noticeAcknowledge);
        AppCompatButton  sewrageconv = v.findViewById(R.id.severageConversion);
        AppCompatButton  illegalident = v.findViewById(R.id.illegalConnection);


        // One tracker serves all four buttons, and only to show the settings alert.
        gps = new GPSTracker(getActivity());


        domtocommconv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // The location is read on each tap rather than once, so a fix gained after the
                // screen opened is used. The host must be MainActivity for this cast.
                Bundle loc= ((MainActivity) getActivity()).getLocationData();
                Double curlati= loc.getDouble("lati");
                Double curloni= loc.getDouble("longi");
                Log.d("Current Lati Loni"," is: "+curlati+","+curloni);
                if(curlati.equals(0.0)){
                    gps.showSettingsAlert();
                }else {
                    Fragment fragment = new SurveyFragment();
                    Bundle bundle = new Bundle();
                    // frgtype 1 selects the commercial-conversion survey in SurveyFragment.
                    bundle.putInt("frgtype", 1);
                    fragment.setArguments(bundle);
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fragment);
                    // With a null back-stack name, Back undoes this replace and shows the
                    // dashboard again.
                    ft.addToBackStack(null);
                    ft.commit();

                }
            }
        });
        noticAck.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Bundle loc= ((MainActivity) getActivity()).getLocationData();
                Double curlati= loc.getDouble("lati");
                Double curloni= loc.getDouble("longi");
                Log.d("Current Lati Loni"," is: "+curlati+","+curloni);
            if(curlati==0){
                gps.showSettingsAlert();
            }else {

                Fragment fragment = new SurveyFragment();
                Bundle bundle = new Bundle();
                // frgtype 2 selects the notice acknowledgement survey in SurveyFragment.
                bundle.putInt("frgtype", 2);
                fragment.setArguments(bundle);
                FragmentManager fm = getActivity().getSupportFragmentManager();
                FragmentTransaction ft = fm.beginTransaction();
                ft.replace(R.id.container, fragment);
                ft.addToBackStack(null);
                ft.commit();

            }
            }
        });

        sewrageconv.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle loc= ((MainActivity) getActivity()).getLocationData();
                Double curlati= loc.getDouble("lati");
                Double curloni= loc.getDouble("longi");
                Log.d("Current Lati Loni"," is: "+curlati+","+curloni);

                if(curlati==0){
                    gps.showSettingsAlert();
                }else {
                    // Opened without an arguments bundle.
                    Fragment fragment = new SewerageFragment();
                    FragmentManager fm = getActivity().getSupportFragmentManager();
                    FragmentTransaction ft = fm.beginTransaction();
                    ft.replace(R.id.container, fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
        illegalident.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle loc= ((MainActivity) getActivity()).getLocationData();
                Double curlati= loc.getDouble("lati");
                Double curloni= loc.getDouble("longi");
                Log.d("Current Lati Loni"," is: "+curlati+","+curloni);



                if(curlati==0){
                    gps.showSettingsAlert();
                }else {

                    // Opened without an arguments bundle.
                    Fragment fragment= new IllegalConnections();
                    FragmentManager fm=getActivity().getSupportFragmentManager();
                    FragmentTransaction ft=fm.beginTransaction();
                    ft.replace(R.id.container,fragment);
                    ft.addToBackStack(null);
                    ft.commit();
                }
            }
        });
    }
}
