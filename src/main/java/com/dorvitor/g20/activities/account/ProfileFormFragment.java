/*
 * Drives a profile form used both to create an account and to edit an existing one. onCreateView
 * inflates the layout, binds every field and applies the current mode through
 * initAccordingToCreationMode, and setCreationMode reapplies the mode if the view already exists.
 * onResume refills the fields from a static profile held by CreateAccountActivity or
 * AccountActivity. The host supplies the button behavior through setButtonAction. validateForm
 * collects error messages and sets the checkPassword flag, fillUser copies the trimmed inputs into
 * a UserProfile, and isCheckPassword reads the flag back.
 */
package com.dorvitor.g20.activities.account;

import android.app.Activity;
import android.content.DialogInterface;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.dorvitor.android.http.NetworkManager;
import com.dorvitor.android.platform.ResetPassword;
import com.dorvitor.android.platform.ResetPasswordCbk;
import com.dorvitor.android.tools.ALog;
import com.dorvitor.android.tools.Popup;
import com.dorvitor.android.tools.Tools;
import com.dorvitor.android.widgets.FontTextView;
import com.dorvitor.g20.R;
import com.dorvitor.g20.data.UserProfile;
import com.dorvitor.g20.network.GetLoyaltyCard;
import com.dorvitor.g20.network.GetLoyaltyCardCbk;
import com.dorvitor.g20.tools.SessionManager;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;

public class ProfileFormFragment extends Fragment
{
	public static final int DATE_PICKER_DIALOG = 1;
	private RadioGroup mCivility;
	private EditText mLastName;
	private EditText mFirstName;
	private EditText mAddress;
	private EditText mCity;
	private EditText mBirthdate;
	private EditText mZip;
	private EditText mPhoneNum;
	public EditText mEmail;
	private EditText mPassword;
	private EditText mConfirmPwd;
	private RelativeLayout mLayout;
	private FontTextView mActionBtn;
	/**
	 * Runs on every click of the action button, so setButtonAction must be called before the user
	 * can press it, because the click handler calls it without a null check.
	 */
	private Runnable mAction;
	private DateFormat mDateFormat;
	private EditText mLoyalty;
	/**
	 * True while creating an account: the current-password section is hidden and both new-password
	 * fields become mandatory.
	 */
	private boolean mCreationMode;
	private EditText mCurPassword;
	private Button mLostPwdBtn;
	private TextView mPwdSection;

	private FontTextView mLoyaltyCreate;
	/**
	 * Only edit-mode validation sets this: it becomes true when the login changed and a current
	 * password was entered, and it is cleared at the start of each edit-mode validation.
	 */
	private boolean checkPassword = false;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		mDateFormat = new SimpleDateFormat(getActivity().getString(R.string.date_short_format));
		mLayout = (RelativeLayout)inflater.inflate(R.layout.profile_form_fragment, container, false);

		mCivility = (RadioGroup) mLayout.findViewById(R.id.civility_group);
		mLastName = (EditText) mLayout.findViewById(R.id.lastname);
		mFirstName = (EditText) mLayout.findViewById(R.id.firstname);
		mAddress = (EditText) mLayout.findViewById(R.id.address);
		mCity = (EditText) mLayout.findViewById(R.id.city);
			
		mLoyalty = (EditText) mLayout.findViewById(R.id.loyalty_card);
		mZip = (EditText) mLayout.findViewById(R.id.zip);
		mPhoneNum = (EditText) mLayout.findViewById(R.id.phone_number);
		mEmail = (EditText) mLayout.findViewById(R.id.email);
		mPassword = (EditText) mLayout.findViewById(R.id.password);
		// Password input types otherwise render in a monospace face, so resetting the typeface
		// keeps them looking like the other fields.
		mPassword.setTypeface(Typeface.DEFAULT);
		mConfirmPwd = (EditText) mLayout.findViewById(R.id.confirm_password);
		mConfirmPwd.setTypeface(Typeface.DEFAULT);
		mActionBtn = (FontTextView)mLayout.findViewById(R.id.next_btn);
		mActionBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				// The keyboard is hidden before the host action runs, so it does not stay over
				// whatever that action shows.
				Tools.hideKeyboard(getActivity(), mEmail);
				mAction.run();
			}
		});
		mCurPassword = (EditText) mLayout.findViewById(R.id.cur_password);
		mCurPassword.setTypeface(Typeface.DEFAULT);
		mLostPwdBtn = (Button) mLayout.findViewById(R.id.lost_password_btn);
		mLostPwdBtn.setTypeface(Typeface.DEFAULT);
		mPwdSection = (TextView) mLayout.findViewById(R.id.pwd_section);
		mPwdSection.setTypeface(Typeface.DEFAULT);
		
		mLoyaltyCreate = (FontTextView)mLayout.findViewById(R.id.create_loyalty_button);
		// The card-creation button is shown only when hosted by an AccountActivity whose
		// isPromotion() is true, and it is gone in any other host.
		mLoyaltyCreate.setVisibility((getActivity() instanceof AccountActivity && ((AccountActivity)getActivity()).isPromotion()) ? View.VISIBLE : View.GONE);
		mLoyaltyCreate.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				Popup.popYesNoDialog(getActivity(), 
						R.string.promo_create_card_pop_up_title, 
						R.string.promo_create_card_pop_up, 
						new DialogInterface.OnClickListener()
							{
								@Override
								public void onClick(DialogInterface dialog, int which)
								{
									try
									{
										NetworkManager.submitRequest(new GetLoyaltyCard(getActivity()),
												new GetLoyaltyCardCbk(getActivity()),
												getActivity());
									} catch (Exception e)
									{
									}
								}
							}
				).show();
			}
		});
		
		// This must come after every view lookup above, since it changes visibility and text on
		// those fields.
		initAccordingToCreationMode();
		return mLayout;
	}
	
	/**
	 * Safe to call repeatedly. It rewrites visibility and labels for both modes, and it wires the
	 * lost-password button only in edit mode, the only mode where that button is visible.
	 */
	private void initAccordingToCreationMode()
	{
		if (mCreationMode)
		{
			mLayout.findViewById(R.id.myaccount_section).setVisibility(View.GONE);
			mLayout.findViewById(R.id.profile_prompt).setVisibility(View.VISIBLE);
			mActionBtn.setText(getActivity().getString(R.string.btn_continue));
		}
		else
		{
			mLayout.findViewById(R.id.myaccount_section).setVisibility(View.VISIBLE);
			mLayout.findViewById(R.id.profile_prompt).setVisibility(View.GONE);
			mActionBtn.setText(getActivity().getString(R.string.btn_modify_account));
		}
		
		// For example, creation mode gives GONE, hiding the password section heading, the
		// current-password field and the lost-password button together.
		final int visibility = (mCreationMode)?View.GONE:View.VISIBLE;
		mPwdSection.setVisibility(visibility);
		mCurPassword.setVisibility(visibility);
		mLostPwdBtn.setVisibility(visibility);
		
		mPassword.setHint(mCreationMode ? R.string.password : R.string.new_password);
		
		if (visibility == View.VISIBLE)
		{
			mLostPwdBtn.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View v)
				{
					lostPasswordClicked();
				}
			});
		}
	}
	
	/**
	 * Uses the email field as the login, lowercased and trimmed the same way fillUser stores it.
	 * An empty login shows an error; otherwise a yes/no dialog must be accepted before a
	 * ResetPassword request is submitted.
	 */
	private void lostPasswordClicked()
	{
		final String login = mEmail.getText().toString().toLowerCase().trim();
		final Activity act = getActivity();
		if (login.length() == 0)
			Popup.popError(act, getString(R.string.err_login_empty), null);
		else
			Popup.popYesNoDialog(act, R.string.reset_pwd_ask, 
					new DialogInterface.OnClickListener() 
					{
						@Override
						public void onClick(DialogInterface dialog, int which) 
						{
							try {
								NetworkManager.submitRequest(new ResetPassword(act, login), 
										new ResetPasswordCbk(act), act);
							} catch (Exception e) {
							}
						}
					}).show();
	}
	
	/**
	 * Trimmed and passed through Tools.md5 like the new password in fillUser and validateForm, so
	 * all password values leave this form in the same form.
	 */
	public String getCurPassword()
	{
		return Tools.md5(mCurPassword.getText().toString().trim());
	}
	
	@Override
	public void onDestroyView()
	{
		super.onDestroyView();
	}
	
	/**
	 * Callable before the view exists: the flag is then applied later by onCreateView.
	 */
	public void setCreationMode(boolean creationMode)
	{
		mCreationMode = creationMode;
		if (mLayout != null)
			initAccordingToCreationMode();
	}
	
	public void setButtonAction(Runnable action)
	{
		mAction = action;
	}
	
	/**
	 * Compares the trimmed length with minLen and recolors the field. For example, " A " trims to
	 * "A", length 1, which fails a minimum of 2 and turns the field to the invalid color. A
	 * minimum of 0 always passes.
	 */
	private boolean validateMinLenField(EditText field, int minLen)
	{
		boolean res = (field.getText().toString().trim().length() >= minLen);
		setTextColorAccordingTo(res, field);
		return res;
	}

	/**
	 * Every check runs even after an earlier failure, so all bad fields get recolored and every
	 * message is appended, one per line. The overall result is the AND of all checks.
	 */
	public boolean validateForm(StringBuilder errStr)
	{
		boolean res = true;
		final Activity act = getActivity();
		boolean tmp = validateMinLenField(mLastName, 2);
		if (!tmp)
			errStr.append(act.getString(R.string.err_lastname_empty)).append('\n');
		res = res && tmp;
		tmp = validateMinLenField(mFirstName, 2);
		if (!tmp)
			errStr.append(act.getString(R.string.err_firstname_empty)).append('\n');
		res = res && tmp;
		tmp = validateMinLenField(mPhoneNum, 0);
		if (!tmp)
			errStr.append(act.getString(R.string.err_phone_is_incorrect)).append('\n');
		res = res && tmp;
		tmp = Tools.isEmailValid(mEmail.getText().toString());
		setTextColorAccordingTo(tmp, mEmail);
		if (!tmp)
			errStr.append(act.getString(R.string.err_email_incorrect)).append('\n');
		res = res && tmp;
		// The zip code is optional: it is checked only when non-empty, and then needs at least 5
		// characters, so "123" fails while an empty field passes.
		if (mZip.getText().toString().trim().length() > 0)
		{
			tmp = validateMinLenField(mZip, 5);
			if (!tmp)
				errStr.append(act.getString(R.string.err_zip_incorrect)).append('\n');
			res = res && tmp;
		}
		String pw = Tools.md5(mPassword.getText().toString().trim());
		// Both values are hashed before comparison, so two identical trimmed entries always match.
		String cpw = Tools.md5(mConfirmPwd.getText().toString().trim());
		
		if (mCreationMode)
		{
			// only the first password error gets a message
			boolean addMsg = true;
			// If the password is empty, tmp stays false, so the confirm-length and equality checks
			// below short-circuit, yet both fields are still colored invalid by the calls after
			// the equality test.
			tmp = validateMinLenField(mPassword, 1);
			if (!tmp) {
				errStr.append(act.getString(R.string.err_pwd_empty)).append('\n');
				addMsg = false;
			}

			tmp = tmp && validateMinLenField(mConfirmPwd, 1);
			if (addMsg && !tmp) {
				errStr.append(act.getString(R.string.err_pwd_confirm_empty)).append('\n');
				addMsg = false;
			}
			
			tmp = tmp && pw.equals(cpw);
			setTextColorAccordingTo(tmp, mPassword);
			setTextColorAccordingTo(tmp, mConfirmPwd);
			if (addMsg && !tmp)
				errStr.append(act.getString(R.string.err_pwd_confirm)).append('\n');
			res = res && tmp;
		}
		else
		{
			// init the flag
			setCheckPassword(false);
			// In edit mode a new password is optional. Once one is typed, the confirm field must
			// be non-empty and match it.
			if (mPassword.getText().toString().trim().length() > 0) // change password
			{
				tmp = mConfirmPwd.getText().toString().trim().length() > 0;
				tmp = tmp && pw.equals(cpw);
				
				if (!tmp)
					errStr.append(act.getString(R.string.err_pwd_confirm)).append('\n');
				res = res && tmp;
			}

			ALog.i(this, "currentLogin is : " + SessionManager.curUser.login);
			// checking if password is needed
			if (!mEmail.getText().toString().toLowerCase().trim().equals(SessionManager.curUser.login)) // change current login
			{
				tmp = mCurPassword.getText().toString().trim().length() > 0; // need current password
				
				if(tmp) { // we have to call checkpassword (set the flag)
					ALog.i(this, "have to call CheckPassword here");
					setCheckPassword(true);
				}
				else
					errStr.append(act.getString(R.string.err_pwd_empty_change_login)).append('\n');
				
				res = res && tmp;
			}
		}
		
		return res;
	}

	private void setTextColorAccordingTo(boolean res, EditText field)
	{
		// Valid fields go back to black, and invalid ones use field_invalid_color.
		field.setTextColor(getActivity().getResources().getColor(res ? android.R.color.black : R.color.field_invalid_color));
	}

	public void fillUser(final UserProfile user) throws ParseException
	{
		// button_one maps to 0 and button_two to 1. No selection or any other id also yields 0.
		final int id = mCivility.getCheckedRadioButtonId();
		
		int civility = 0;

		switch (id)
		{
		case R.id.button_one:
			civility = 0;
			break;
		case R.id.button_two:
			civility = 1;
			break;
		}
		user.setGenderFromInt(civility);
		
		user.lastname = mLastName.getText().toString().trim();
		user.firstname = mFirstName.getText().toString().trim();
		user.address = mAddress.getText().toString().trim();
		user.zip = mZip.getText().toString().trim();
		user.city = mCity.getText().toString().trim();
		user.loyalty_card = mLoyalty.getText().toString().trim();
		user.login = mEmail.getText().toString().toLowerCase().trim();
		user.mobile_phone = mPhoneNum.getText().toString().trim();
		// An empty field stores a null password instead of hashing an empty string.
		if (mPassword.getText().toString().trim().length() > 0)
			user.setPassword(Tools.md5(mPassword.getText().toString().trim()));
		else
			user.setPassword(null);
	}

	@Override
	public void onPause()
	{
		super.onPause();
	}
	
	@Override
	public void onResume()
	{
		super.onResume();
		// Refilling on every resume puts the stored profile values back into the fields each time
		// the fragment returns to the foreground, whenever a profile is available.
		fillData();
	}
	
	private void fillData()
	{
		// A profile from account creation takes precedence over the one being edited in
		// AccountActivity.
		UserProfile user = CreateAccountActivity.user;
		if (user == null)
			user = AccountActivity.mEditingProfile;
		if (user != null)
		{
			((RadioButton) mCivility.getChildAt(user.getGenderInt())).setChecked(true);
			mLastName.setText(user.lastname);
			mFirstName.setText(user.firstname);
			mZip.setText(user.zip);
			mAddress.setText(user.address);
			mCity.setText(user.city);
			mLoyalty.setText(user.loyalty_card);
			mPhoneNum.setText(user.mobile_phone);
			mEmail.setText(user.login);
		}
		// Because fillData runs on every resume, the asterisk marking required fields is added
		// only once, judged by the last-name hint alone.
		if (!mLastName.getHint().toString().contains("*"))
		{
			mLastName.setHint(mLastName.getHint() + "*");
			mFirstName.setHint(mFirstName.getHint() + "*");
			mPhoneNum.setHint(mPhoneNum.getHint() + "*");
			mEmail.setHint(mEmail.getHint() + "*");
			mPassword.setHint(mPassword.getHint() + "*");
			mConfirmPwd.setHint(mConfirmPwd.getHint() + "*");
		}
	}

	/**
	 * Meaningful only after validateForm has run in edit mode, since nothing else sets the flag.
	 */
	public boolean isCheckPassword() {
		return checkPassword;
	}

	public void setCheckPassword(boolean checkPassword) {
		this.checkPassword = checkPassword;
	}
}
