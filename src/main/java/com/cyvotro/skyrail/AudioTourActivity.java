/*
 * Shows the audio tour text and a flag image for the language reported by LanguageHandler, and
 * routes taps to back, the language picker or the map. Changing language clears the inherited
 * selected topic and sends the close-all intent after starting LanguageActivity. Starting the tour
 * brings MapActivity forward and closes the others the same way.
 */
package com.cyvotro.skyrail;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cyvotro.skyrail.language.LanguageHandler;
import com.cyvotro.skyrail.nav_drawer.NavDrawerBaseActivity;

public class AudioTourActivity extends NavDrawerBaseActivity {

	private final static String TAG = "AudioTourAct";
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_audio_tour);

		// The drawer is set up after the content view is in place.
		super.onCreateDrawer();

		LanguageHandler languageHandler = new LanguageHandler();

		TextView tourText = findViewById(R.id.textAudioTour);
		ImageView languageImage = findViewById(R.id.imageCurrentLanguage);

		// The three checks are separate ifs: if none holds, the text and image stay as laid out.
		// If more than one held, the last one would win.
		if(languageHandler.isEnglish()) {
			// The "...." in the description string is replaced by the tour name, while the Chinese
			// case appends the name instead.
			String description = getString(R.string.audio_tour_description).replace("....", getString(R.string.english_tour));
			tourText.setText(description);
			languageImage.setImageResource(R.drawable.skyrail_language_aus_2x);
		}

		if(languageHandler.isJapanese()) {
			String description = getString(R.string.current_language).replace("....", getString(R.string.japanese_tour));
			tourText.setText(description);
			languageImage.setImageResource(R.drawable.skyrail_language_jpn_2x);
		}

		if(languageHandler.isChinese()) {
			String description = getString(R.string.current_language) + getString(R.string.chinese_tour);
			tourText.setText(description);
			languageImage.setImageResource(R.drawable.skyrail_language_chn_2x);
		}
	}



	@Override
	public void itemSelected(View view) {
		switch (view.getId()) {
			case R.id.imageBackButton:
				onBackPressed();
				break;
			case R.id.layoutChangeLanguage:
				// The inherited topic selection is reset before the language screen opens.
				selectedTopicID = 0;
				selectedTopicName = "";
				startActivity(new Intent(this, LanguageActivity.class));
				sendCloseAllActivitiesIntent();
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
				break;
			case R.id.layoutStartTour:
                // REORDER_TO_FRONT brings an existing MapActivity to the front instead of stacking
                // a new one.
                Intent intent = new Intent(this,MapActivity.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
				startActivity(intent);
				sendCloseAllActivitiesIntent();
				overridePendingTransition(R.anim.slide_in_right, R.anim.stay_still);
				break;
		}
	}



	@Override
	public void onBackPressed() {
		finish();
		// Slides out to the right, the reverse of the slide_in_right used when screens open from
		// here.
		overridePendingTransition(R.anim.stay_still, R.anim.slide_out_right);
	}

}
