/*
 * Shows and edits the signed-in user's profile: onCreateView reads the stored user id, fills the
 * fields from the local commuters row through populateProfile, then hands the id to ProfileSyncer.
 * Typing in a field reveals the bottom section, and tapping it hides the keyboard, runs
 * validateInput and, if that passes, sends the edited values through updateProfile and
 * ProfileRequest. Change watchers are attached only after a field first gains focus, so text
 * filled in from stored data before then does not reveal the section. The country code chosen in
 * SelectCountryCode comes back through onActivityResult and is kept in countryCode for validation
 * and the request.
 */
package app.booking2;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.google.android.material.textfield.TextInputEditText;
import com.google.firebase.analytics.FirebaseAnalytics;
import com.obretor.commuter.R;
import com.obretor.commuter.activity.ChangePasswordActivity;
import com.obretor.commuter.activity.MainActivity;
import com.obretor.commuter.activity.SelectCountryCode;
import com.obretor.commuter.models.RouteMapInfo;
import com.obretor.commuter.webservices.AppController;

import app.data.CommuterContract;

import app.booking3.ProfileSyncer;
import app.booking3.ProfileRequest;

import app.util.AppUtils;
import app.util.EventTracker;

import org.json.JSONObject;

/**
 * The view fields are bound anew in each onCreateView, so they are only valid between view
 * creation and destruction.
 */
public class ProfileFragment extends Fragment {

    /**
     * The six inputs handled by the focus, touch and change listeners; each is given a listener
     * only while it is enabled.
     */
    private TextInputEditText nameInput,emailInput,phoneInput,homeZipInput,workZipInput,referCodeInput;

    private LinearLayout mobileTipSection,passwordSection,referCodeSection,withoutLoginSection;
    private FirebaseAnalytics analytics;

    LinearLayout countryCodeLayout;

    TextView countryName,countryValue;

    /**
     * Dialing code as bare digits with no plus sign; it stays "1" unless the stored row or the
     * picker supplies another.
     */
    String countryCode="1";



    private RelativeLayout changePasswordButton;

    /**
     * Set once the change watchers are attached to the current view's fields, so they are never
     * added twice.
     */
    boolean editListenersAttached=false;



    /**
     * Fragments are re-created by the framework through the no-argument constructor, so the state
     * lives in fields, not constructor arguments.
     */
    public ProfileFragment() {
        //Required empty constructor
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
    }



    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The toolbar is looked up on the host activity, and any failure there is printed and
        // ignored so the fragment still gets created.
        try{
            View toolbarView = getActivity().findViewById(R.id.toolbar);
            if(toolbarView != null) {toolbarView.setVisibility(View.VISIBLE);}
            AppUtils appUtils = new AppUtils();
            appUtils.hideKeyboard(getActivity());
        } catch (Exception e){
            e.printStackTrace();
        }
    }



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View listView = inflater.inflate(R.layout.activity_account , container, false);
        // A new view has fresh inputs with no watchers, so the flag is reset to let
        // attachTextChangeListeners run again for this view.
        editListenersAttached=false;
        analytics = FirebaseAnalytics.getInstance(getActivity());
        analytics.setCurrentScreen(getActivity(), getResources().getString(R.string.my_profile), null);

        mobileTipSection = (LinearLayout) listView.findViewById(R.id.mobile_tip);
        passwordSection = (LinearLayout) listView.findViewById(R.id.password_section);
        referCodeSection = (LinearLayout) listView.findViewById(R.id.refer_code_section);
        changePasswordButton=(RelativeLayout)listView.findViewById(R.id.change_password);
        nameInput = (TextInputEditText)listView.findViewById(R.id.name);
        emailInput = (TextInputEditText)listView.findViewById(R.id.email);
        phoneInput = (TextInputEditText)listView.findViewById(R.id.phone);
        homeZipInput = (TextInputEditText)listView.findViewById(R.id.home_zip);
        workZipInput = (TextInputEditText)listView.findViewById(R.id.work_zip);
        referCodeInput = (TextInputEditText) listView.findViewById(R.id.refer_code);

        countryCodeLayout = (LinearLayout)listView.findViewById(R.id.country_code_layout);
        countryName = (TextView) listView.findViewById(R.id.country_name);
        countryValue = (TextView) listView.findViewById(R.id.country_value);
        withoutLoginSection=(LinearLayout)listView.findViewById(R.id.without_login_bottom_section);
        EventTracker.track(requireActivity().getApplicationContext(), "My Profile");


        // The section starts hidden and only appears after an edit, a picked country code, or a
        // stored refer code.
        withoutLoginSection.setVisibility(View.GONE);
        // The phone field gets its own focus listener rather than a ProfileFocusLoader, because a
        // second setOnFocusChangeListener would replace this one; it both hides the tip and
        // attaches the watchers.
        phoneInput.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View v, boolean hasFocus) {
                if(hasFocus) {
                    mobileTipSection.setVisibility(View.GONE);
                    if(!editListenersAttached){
                        attachTextChangeListeners();
                    }
                }
            }
        });

        /*------------------------------------------The below functionality is used to  hide the mobile tip when user start typing the mobile number---------------------------------------*/

        phoneInput.addTextChangedListener(new TextWatcher()
        {
            @Override
            public void afterTextChanged(Editable s)
            {
            }

            @Override
            public void beforeTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {

            }

            @Override
            public void onTextChanged(CharSequence cs, int arg1, int arg2, int arg3)
            {
                // Whitespace alone does not count, so typing " " keeps the tip, while "5" hides
                // it.
                if(cs!=null)
                    if(!cs.toString().trim().equalsIgnoreCase(""))
                        mobileTipSection.setVisibility(View.GONE);

            }
        });

        withoutLoginSection.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // getCurrentFocus() can return null when no view has focus; the catch swallows
                // that case and the click goes on.
                try{
                    ((InputMethodManager) ProfileFragment.this.getActivity().getSystemService(Context.INPUT_METHOD_SERVICE)).hideSoftInputFromWindow(ProfileFragment.this.getActivity().getCurrentFocus().getWindowToken(), 0);
                }catch (Exception e){

                }
                // Both analytics calls and the update run only when every check in validateInput
                // passes.
                if(validateInput()){
                    analytics.logEvent(getString(R.string.analytics_update_profile), null);
                    AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_update_profile), null);
                    updateProfile();
                }else {
                    // After a failed check, touching a field clears its error message; see
                    // ErrorClearTouchListener.
                    attachTouchListeners();
                }

                // Focus is cleared so the keyboard-facing field does not stay active after a
                // submit.
                View view = getActivity().getCurrentFocus();
                if (view != null) {
                    view.clearFocus();
                }
            }
        });




        countryCodeLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent=new Intent(getActivity(), SelectCountryCode.class);
                // Request code 11 must match the check in onActivityResult, or the picked country
                // is ignored.
                startActivityForResult(intent,11);
            }
        });


        changePasswordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                analytics.logEvent(getString(R.string.analytics_open_change_password), null);
                AppController.getInstance().cleverTap.pushEvent(getString(R.string.analytics_open_change_password), null);
                Intent intent=new Intent(getActivity(), ChangePasswordActivity.class);
                // The email shown in the field is passed along so the next screen knows which
                // account to change.
                intent.putExtra("email",emailInput.getText().toString().trim());
                intent.putExtra("changePassword",1);
                getActivity().startActivity(intent);
            }
        });

        // Zero is the default when no id is stored; only a positive id loads data.
        long loggedInUserId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
        if(loggedInUserId > 0) {
            // Status 200 with no result code fills the fields from the local table and shows no
            // message.
            populateProfile(loggedInUserId, null, 200);
            ProfileSyncer profileSyncer = new ProfileSyncer(getActivity(), ProfileFragment.this);
            profileSyncer.fetchProfile(loggedInUserId);
        }

        // Attached after populateProfile, so filling the fields here never runs
        // ProfileFocusLoader.
        attachFocusListeners();

        return listView;
    }

    /**
     * Sets a ProfileFocusLoader on each enabled field except the phone, which already has its own
     * focus listener.
     */
    void attachFocusListeners(){
        if(nameInput.isEnabled()){
            nameInput.setOnFocusChangeListener(new ProfileFocusLoader());
        }

        if(emailInput.isEnabled()){
            emailInput.setOnFocusChangeListener(new ProfileFocusLoader());
        }

        if(homeZipInput.isEnabled()){
            homeZipInput.setOnFocusChangeListener(new ProfileFocusLoader());
        }

        if(workZipInput.isEnabled()){
            workZipInput.setOnFocusChangeListener(new ProfileFocusLoader());
        }

        if(referCodeInput.isEnabled()){
            referCodeInput.setOnFocusChangeListener(new ProfileFocusLoader());
        }
    }
    /**
     * Runs after every failed validation; setOnTouchListener replaces the earlier listener, so
     * repeats do not stack.
     */
    void attachTouchListeners(){
        if(nameInput.isEnabled()){
            nameInput.setOnTouchListener(new ErrorClearTouchListener());
        }


        if(emailInput.isEnabled()){
            emailInput.setOnTouchListener(new ErrorClearTouchListener());
        }

        if(phoneInput.isEnabled()){
            phoneInput.setOnTouchListener(new ErrorClearTouchListener());
        }

        if(homeZipInput.isEnabled()){
            homeZipInput.setOnTouchListener(new ErrorClearTouchListener());
        }

        if(workZipInput.isEnabled()){
            workZipInput.setOnTouchListener(new ErrorClearTouchListener());
        }

        if(referCodeInput.isEnabled()){
            referCodeInput.setOnTouchListener(new ErrorClearTouchListener());
        }
    }

    /**
     * Drops the error shown on a field once the user touches it.
     */
    class ErrorClearTouchListener implements View.OnTouchListener{

        @Override
        public boolean onTouch(View v, MotionEvent event) {
            try{
                ((TextInputEditText)v).setError(null);
            }catch (Exception e){
            }
            // Returning false leaves the touch unconsumed, so the field still gets focus and moves
            // the cursor as usual.
            return false;
        }
    }

    /**
     * Attaches the change watchers on the first focus of any field; later focus changes do nothing
     * because the flag is then set.
     */
    class ProfileFocusLoader implements View.OnFocusChangeListener{

        @Override
        public void onFocusChange(View v, boolean hasFocus) {
            if(hasFocus){
                try{
                    if(!editListenersAttached){
                        attachTextChangeListeners();
                    }
                }catch (Exception e){

                }
            }
        }
    }

    /**
     * The flag is set first, so a ProfileChangeWatcher is added once per field for this view and
     * is not added again on later focus.
     */
    void attachTextChangeListeners(){
        editListenersAttached=true;
        if(nameInput.isEnabled()){
            nameInput.addTextChangedListener(new ProfileChangeWatcher());
        }
        if(emailInput.isEnabled()){
            emailInput.addTextChangedListener(new ProfileChangeWatcher());
        }
        if(phoneInput.isEnabled()){
            phoneInput.addTextChangedListener(new ProfileChangeWatcher());
        }
        if(homeZipInput.isEnabled()){
            homeZipInput.addTextChangedListener(new ProfileChangeWatcher());
        }
        if(workZipInput.isEnabled()){
            workZipInput.addTextChangedListener(new ProfileChangeWatcher());
        }
        if(referCodeInput.isEnabled()){
            referCodeInput.addTextChangedListener(new ProfileChangeWatcher());
        }
    }
    /**
     * Only the after-change step acts: any change to an enabled field shows the bottom section.
     */
    class ProfileChangeWatcher implements TextWatcher{

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count,
                                      int after) {

        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before,
                                  int count) {

        }

        @Override
        public void afterTextChanged(Editable s) {
            withoutLoginSection.setVisibility(View.VISIBLE);
        }
    }

    /**
     * statusCode 200 or 206 loads the stored row for userId; a non-null resultCode then shows the
     * matching message. Both paths can run in one call, and any exception is printed and ignored.
     */
    public void populateProfile(long userId, String resultCode, int statusCode){

        try{
            if(statusCode == 200 || statusCode == 206) {

                // For userId 42 the selection reads "_id=42"; the query takes no selection
                // arguments.
                String where = "_id=" + userId;
                Cursor durationCursor = getActivity().getContentResolver().query(CommuterContract.COMMUTERS_URI,
                        null, where, null, null);

                if(durationCursor != null && durationCursor.moveToFirst()) {
                    nameInput.setText(durationCursor.getString(durationCursor.getColumnIndexOrThrow("name")));
                    emailInput.setText(durationCursor.getString(durationCursor.getColumnIndexOrThrow("email")));
                    countryCode=durationCursor.getString(durationCursor.getColumnIndexOrThrow("country_code"));
                    // A stored code of null, "" or the text "null" falls back to "1" and leaves
                    // the country label as it was; "44" shows as " +44".
                    if(countryCode!=null && !countryCode.equalsIgnoreCase("") && !countryCode.equalsIgnoreCase("null")){
                        countryValue.setText(" "+"+"+countryCode);
                    }else {
                        countryCode="1";
                    }
                    phoneInput.setText(durationCursor.getString(durationCursor.getColumnIndexOrThrow("phone_number")));
                    homeZipInput.setText(durationCursor.getString(durationCursor.getColumnIndexOrThrow("home_zip")));
                    workZipInput.setText(durationCursor.getString(durationCursor.getColumnIndexOrThrow("office_zip")));
                    // Columns show_pass and show_ref_code act as flags: any value above 0 shows
                    // the section.
                    if(durationCursor.getInt(durationCursor.getColumnIndexOrThrow("show_pass")) > 0) {
                        passwordSection.setVisibility(View.VISIBLE);
                    } else {
                        passwordSection.setVisibility(View.GONE);
                    }

                    // A stop id from AppController's profile fills the refer code and shows the
                    // bottom section, since the user can submit it.
                    if(durationCursor.getInt(durationCursor.getColumnIndexOrThrow("show_ref_code")) > 0) {
                        referCodeSection.setVisibility(View.VISIBLE);
                        RouteMapInfo selectedRouteMapInfo = AppController.getInstance().getProfile();
                        if(selectedRouteMapInfo != null && selectedRouteMapInfo.getStopId() != null) {
                            referCodeInput.setText(selectedRouteMapInfo.getStopId());
                            withoutLoginSection.setVisibility(View.VISIBLE);

                        }

                    } else {
                        referCodeSection.setVisibility(View.GONE);
                    }
                    ((MainActivity) getActivity()).updateDrawerHeader();
                }
                // The cursor is closed whether or not it had a row.
                if(durationCursor != null){
                    durationCursor.close();
                }
                // With 206 the section is hidden even when a refer code above showed it.
                if(statusCode == 206) {
                    withoutLoginSection.setVisibility(View.GONE);
                }
            }
            // Each code from OUP-001 to OUP-007 shows its own string; 001, 002 and 003 also hide
            // the bottom section, and 002 hides the refer code section as well. Other codes are
            // ignored.
            if(resultCode != null) {
                if(resultCode.equalsIgnoreCase("OUP-001")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP001), Toast.LENGTH_SHORT).show();
                    withoutLoginSection.setVisibility(View.GONE);
                } else if(resultCode.equalsIgnoreCase("OUP-002")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP002), Toast.LENGTH_SHORT).show();
                    referCodeSection.setVisibility(View.GONE);
                    withoutLoginSection.setVisibility(View.GONE);
                } else if(resultCode.equalsIgnoreCase("OUP-003")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP003), Toast.LENGTH_SHORT).show();
                    withoutLoginSection.setVisibility(View.GONE);
                } else if(resultCode.equalsIgnoreCase("OUP-004")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP004), Toast.LENGTH_SHORT).show();
                } else if(resultCode.equalsIgnoreCase("OUP-005")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP005), Toast.LENGTH_SHORT).show();
                } else if(resultCode.equalsIgnoreCase("OUP-006")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP006), Toast.LENGTH_SHORT).show();
                } else if(resultCode.equalsIgnoreCase("OUP-007")) {
                    Toast.makeText(getActivity(), getActivity().getString(R.string.OUP007), Toast.LENGTH_SHORT).show();
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Checks name, phone, home zip and work zip in that order; all failing fields get an error,
     * but focus moves to the first one that failed.
     */
    private boolean validateInput(){
        boolean cancel = false;
        View focusView = null;
        nameInput.setError(null);
        phoneInput.setError(null);
        homeZipInput.setError(null);
        workZipInput.setError(null);
        String name = nameInput.getText().toString().trim();
        String phone = phoneInput.getText().toString().trim();
        String phoneWithCode=countryCode+phone;
        int homeZipLength = homeZipInput.getText().toString().trim().length();
        int workZipLength = workZipInput.getText().toString().trim().length();
        int phoneLengh = phoneInput.getText().toString().trim().length();

        // The name must be nonblank and start with letters or spaces, then may have one dot and
        // then letters, digits or _ @ . ' - and spaces. "Anne Lee" and "J.Smith" pass; "123"
        // fails.
        if(TextUtils.isEmpty(name)) {
            nameInput.setError(getResources().getString(R.string.enter_name));
            focusView = nameInput;
            cancel = true;
        }
        else if (!name.matches("^[A-Za-z\\s]{1,}[\\.]{0,1}[A-Za-z0-9_@.'\\s-]{0,}$")) {
            nameInput.setError(getResources().getString(R.string.enter_valid_name_text));
            focusView = nameInput;
            cancel = true;
        }
        // The length counts the country code plus the number. With code "1", "5551234" gives 8 and
        // passes; "123" gives 4 and fails. An empty phone is not checked.
        if ((phoneWithCode.length() > 15 || phoneWithCode.length() < 6) && phoneLengh > 0) {
            phoneInput.setError(getResources().getString(R.string.enter_valid_phone_number));
            focusView = (focusView == null) ? phoneInput : focusView;
            cancel = true;
        }
        // An empty zip is allowed; otherwise it must be exactly 5 characters, so "1234" fails.
        if (homeZipLength > 0 && (homeZipLength != 5)) {
            homeZipInput.setError(getString(R.string.signup_invalid_homezip));
            focusView = (focusView == null) ? homeZipInput : focusView;
            cancel = true;
        }
        if (workZipLength > 0 && (workZipLength != 5)) {
            workZipInput.setError(getString(R.string.signup_invalid_workzip));
            focusView = (focusView == null) ? workZipInput : focusView;
            cancel = true;
        }

        // focusView is set whenever cancel is, so it is never null here.
        if(cancel) {
            focusView.requestFocus();
            return false;
        } else {
            return true;
        }
    }

    /**
     * Builds the request body from the trimmed fields; name, both zips and the refer code are sent
     * even when empty.
     */
    void updateProfile() {
        try{
            JSONObject params = new JSONObject();
            params.put("commuter_name", nameInput.getText().toString().trim());
            // Phone and country code are sent only together, and only when a phone number was
            // entered.
            if(phoneInput.getText().toString().trim().length() > 0) {
                params.put("phone_number", phoneInput.getText().toString().trim());
                params.put("country_code", countryCode);
            }
            params.put("home_zip", homeZipInput.getText().toString().trim());
            params.put("office_zip", workZipInput.getText().toString().trim());
            params.put("refer_code", referCodeInput.getText().toString().trim());
            long loggedInUserId = AppController.getInstance().prefs.getLong(AppController.USER_ID_KEY, 0);
            // The request is sent only for a stored positive user id, the same check as in
            // onCreateView.
            if (loggedInUserId > 0){
                ProfileRequest signUpSyncer = new ProfileRequest(getActivity(), ProfileFragment.this);
                signUpSyncer.fetchProfile(params,loggedInUserId);
            }
        } catch (Exception e){
            e.printStackTrace();
        }

    }

    /**
     * The result code is not checked; any returned intent for request 11 is taken as a choice.
     */
    @Override
    public void onActivityResult(int requestCode,int resultCode,Intent intent){
        super.onActivityResult(requestCode,resultCode,intent);
        // A null intent, for example when the picker returns no data, leaves the current country
        // unchanged.
        if(requestCode==11 && intent!=null){
            countryCode=intent.getStringExtra("countryCode");
            String name= intent.getStringExtra("countryShortName");
            countryName.setText(name);
            countryValue.setText(" "+"+"+countryCode);
            // A new country code counts as an edit, so the section is shown even if no field
            // changed.
            withoutLoginSection.setVisibility(View.VISIBLE);
        }
    }


}
