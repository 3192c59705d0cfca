/*
 * Builds the main screen in code as a ListView of usb_test_labels, each row paired by position
 * with an entry of usb_test_commands. A tap starts YetiActivity for a result, passing the command
 * and its label as extras. A RESULT_OK answer becomes one message dialog that lists every known
 * value present.
 */
package com.hp.yetirepairapp;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;

import com.hp.yetirepairapp.onsite.R;

// 
// Main screen: lists the USB tests, runs the one tapped in YetiActivity and shows what it returns
//
public class MainActivity extends BaseActivity
{
	/**
	 * onActivityResult acts only on answers carrying this request code.
	 */
	private static final int USB_TEST_REQUEST = 1;

	// The keys YetiActivity stores its values under
	private static final int[] resultKeys = {R.string.postcard, R.string.new_fingerprint, R.string.bizmodel, R.string.fingerprint, R.string.sn};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		final String[] labels = getResources().getStringArray(R.array.usb_test_labels);
		// The two arrays must have the same length and order, since one position indexes both.
		final String[] commands = getResources().getStringArray(R.array.usb_test_commands);
		ListView testList = new ListView(this);
		testList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, labels));
		testList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				Intent intent = new Intent(MainActivity.this, YetiActivity.class);
				intent.putExtra("test", commands[position]);
				intent.putExtra("processName", labels[position]);
				startActivityForResult(intent, USB_TEST_REQUEST);
			}
		});
		setContentView(testList);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled test or any other result code shows nothing.
		if (requestCode == USB_TEST_REQUEST && resultCode == RESULT_OK) {
			String values = "";
			for (int key : resultKeys) {
				// The extras are keyed by the resources' text, not by their ids.
				String value = data.getStringExtra(ResourceStrings.getString(key));
				if (value != null) {
					// With postcard and sn present, this builds two lines, each the key's text, a
					// colon, the value and a newline; any absent key adds no line.
					values += ResourceStrings.getString(key) + ": " + value + "\n";
				}
			}
			showMessageDialog(messageDialogTitle, values);
		}
	}
}
