/*
 * Spinner adapter for strings that shows each item's view in the Arvo Regular font loaded from the
 * app's assets.
 */
package com.ralnozo.android;

import android.content.Context;
import android.graphics.Typeface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ralnozo.android.lite.R;

import java.util.List;

public class CKArrayAdapter extends ArrayAdapter<String>   {

	private Typeface tfReg;
	private Context context;

	public CKArrayAdapter(Context context, int resource, List<String> objects) {
		super(context, resource, objects);
		
		this.context = context;
		// Loaded once per adapter from assets/fonts. A missing font file makes construction throw.
		tfReg = Typeface.createFromAsset(context.getAssets(),"fonts/Arvo-Regular.ttf");
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		
	    // Inflates the custom row only when no recycled view is given; super.getView then reuses
	    // that view and binds the string, so the typeface set here stays. Only getView is
	    // overridden, so the rows of the dropdown list keep the default font of their layout.
	    if (convertView == null) {
	        LayoutInflater inflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
	        convertView = inflater.inflate(R.layout.spinner_item, null);
	    }
	    TextView spinnerText = (TextView) convertView.findViewById(android.R.id.text1);
	    if (spinnerText != null) {
	    	spinnerText.setTypeface(tfReg,Typeface.NORMAL); 
	    }
	    return super.getView(position, convertView, parent);		
	}

}
