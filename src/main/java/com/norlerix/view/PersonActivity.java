/*
 * Shows one contact's details from the extras it is started with: name, address, number and the
 * photo found for that number. The number is kept so the call button can dial it.
 */
package com.norlerix.view;

import android.content.Intent;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.norlerix.app.BaseActivity;
import com.norlerix.app.MobileHelper;
import com.norlerix.comm.util.ContactsUtil;
import com.norlerix.dindin.R;

public class PersonActivity extends BaseActivity {

	/**
	 * Kept from the intent for btnCallOut.
	 */
	private String telnum;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.page_person);

		TextView txtname = (TextView) findViewById(R.id.contact_name);
		TextView txtaddr = (TextView) findViewById(R.id.contact_dress);
		TextView lbl_teltype = (TextView) findViewById(R.id.lbl_teltype);
		TextView txttel = (TextView) findViewById(R.id.txt_telnum);
		ImageView imgHead = (ImageView) findViewById(R.id.contact_head);

		Intent intent = this.getIntent();
		// The "telnum" extra must be present, because startsWith is called on it below.
		telnum = intent.getStringExtra("telnum");
		String addr = intent.getStringExtra("addr");
		String uname = intent.getStringExtra("uname");
		Bitmap hdImg = ContactsUtil.GetHeaderByTel(this, telnum);
		txtname.setText(uname);
		txtaddr.setText(addr);
		txttel.setText(telnum);

		// Without a stored photo the layout's default image stays.
		if (hdImg != null)
			imgHead.setImageBitmap(hdImg);

		// An 11-digit number starting with "1" gets the sys_str_01_01 label; a shorter number, or
		// one with another first digit, gets sys_str_01.
		if (telnum.startsWith("1") && telnum.length() == 11) {
			lbl_teltype.setText(R.string.sys_str_01_01);
		} else {
			lbl_teltype.setText(R.string.sys_str_01);
		}
	}

	public void btnCallOut(View v) {
		MobileHelper.CallOut(this, telnum);
	}
}
