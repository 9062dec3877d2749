package in.garverel.hmwssbsurvey;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.view.Window;
import android.widget.ImageButton;

import com.squareup.picasso.Picasso;

import in.garverel.hmwssbsurvey.utils.TouchImageView;

public class FullScreenImageActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Window features must be requested before content is set, so this comes first.
        getWindow().requestFeature(Window.FEATURE_ACTION_BAR);
        super.onCreate(savedInstanceState);

        this.setContentView(R.layout.full_screen_image);

        final TouchImageView imgDisplay;
        final ImageButton btnClose;
        imgDisplay = findViewById(R.id.imgDisplay);
        btnClose = findViewById(R.id.btnClose);

        Bundle extras = getIntent().getExtras();
        String imgvalue = "";
        if (extras != null) {
            // When both keys are present, "imgurl" wins.
            if (extras.containsKey("imgurl")) {
                imgvalue = extras.getString("imgurl");


            } else if (extras.containsKey("imgURI")) {
                imgvalue = extras.getString("imgURI");
                imgvalue = "file://" + imgvalue;
            }

        } else {
            // finish() does not end onCreate. imgvalue stays empty, so the check below returns
            // early.
            finish();
        }

        assert imgvalue != null;
        if (imgvalue.equals("")) {
            finish();
            // nothing to show; Picasso rejects an empty path
            return;
        }




        Picasso pic= Picasso.with(this);
        // Drops any cached copy for this path, so a file rewritten under the same name shows its
        // new content.
        pic.invalidate(imgvalue);
        pic.load(imgvalue)
                .into(imgDisplay);



        assert btnClose != null;
        btnClose.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


    }
}
