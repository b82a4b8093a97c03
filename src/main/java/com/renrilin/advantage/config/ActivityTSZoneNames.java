/*
 * Walks the user through naming each wanted zone, one per screen, storing names in the shared
 * commissioning data's zoneNames array by zone number. showZone sets the current index and fills
 * the edit box, and saveZoneName stores a non-empty entry and advances. After the last zone,
 * control moves to the constants-count screen, or to the dealer PIN screen when no zones are
 * wanted. The starting zone is 1 or numZonesWanted, depending on zoneNamesLowestFirst; Done always
 * moves up and Back always moves down.
 */
package com.renrilin.advantage.config;

import android.content.Context;
import android.os.Bundle;
import android.text.Editable;
import android.view.KeyEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.renrilin.advantage.model.CommissioningData;
import com.renrilin.advantage.zone10.R;

public class ActivityTSZoneNames extends ConfigActivity {

	private EditText _zoneNameEdit;
	/**
	 * Current zone number, counted from 1 and kept in step by showZone.
	 */
	private Integer _zoneIndex;
	private static CommissioningData _dataTSCommissioning; // reference to shared commissioning data
	private TextView _textTitle;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_VISIBLE);
		
		setContentView(R.layout.tszone_names);		
		_dataTSCommissioning = getIntent().getParcelableExtra("com.renrilin.advantage.COMMISSIONING_DATA");
		
		Button bBack = (Button) this.findViewById(R.id.buttonBack);
		bBack.setOnClickListener(this);
		
		Button bDoneNext =  (Button) this.findViewById(R.id.buttonDoneNext);
		bDoneNext.setOnClickListener(this);
		
		Button bClear =  (Button) this.findViewById(R.id.buttonClear);
		bClear.setOnClickListener(this);
		
		_zoneNameEdit = (EditText) this.findViewById(R.id.tsZoneName);

		// will expect that user presses DoneButton kb or physical button to 'do' action instead of enter key
		_zoneNameEdit.setOnEditorActionListener(new TextView.OnEditorActionListener() {
			@Override
			public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
				// Returns false so the action is not marked consumed after saving.
				if (actionId == EditorInfo.IME_ACTION_DONE)  
				{
					saveZoneName();
				}
				return false;
			}
		});
		
		_textTitle = (TextView) this.findViewById(R.id.txtTSTitleString);
		
		
		_zoneNameEdit.setFocusable(true);
		_zoneNameEdit.setFocusableInTouchMode(true);
		_zoneNameEdit.requestFocus();	
		InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.showSoftInput(_zoneNameEdit, InputMethodManager.SHOW_IMPLICIT);
		
		// Example: with numZonesWanted 5, naming starts at zone 1 or at zone 5.
		if(_dataTSCommissioning.zoneNamesLowestFirst){
			_zoneIndex = 1;
		} else {
			_zoneIndex = _dataTSCommissioning.numZonesWanted;
		}
		
		showZone(_zoneIndex);
	}
	
	 @Override
	  public void onClick(View view) {
	    switch(view.getId()) {
	     case R.id.buttonBack:
	    	// Backing up does not save the field, so text typed for the current zone is dropped.
	    	if((_zoneIndex)> 1) { // only allow backing up to 1
	    		Integer prevZone = _zoneIndex -1;
	    		showZone(prevZone); // go back to previous zone
	    	} else { // limit reached, go to prev screen
		    	  launchFromActivity(ActivityTSNumZones.class, _dataTSCommissioning);
		       }
	        break;
	      case R.id.buttonDoneNext:
	    	  saveZoneName();
	          break;
	    	  
	      case R.id.buttonClear:
			_zoneNameEdit.setText("");
			break;
	    	  
	    }
	  }
	
	private void saveZoneName() {
	     Editable selectedZoneNameE = _zoneNameEdit.getText();
	     String selectedZoneName = null;
	     if(selectedZoneNameE != null) {
	    	 selectedZoneName = selectedZoneNameE.toString();
	        }
	    	    
	     // An empty field keeps the existing name, so skipping a zone leaves its default or
	     // earlier name in place.
	     if(selectedZoneName!=null && !selectedZoneName.isEmpty()){
		     _dataTSCommissioning.zoneNames[_zoneIndex] = selectedZoneName;
	     }
	              
		       // Example: with numZonesWanted 3, Done at zone 2 shows zone 3, and Done at zone 3
		       // moves on to the next screen.
		       if(_zoneIndex < _dataTSCommissioning.numZonesWanted) {
		    	 showZone(_zoneIndex + 1);
			    	 _zoneNameEdit.requestFocus();
			    	 
				    	 // short delay so the field has focus before the keyboard is shown
				    	final long keyBoardDisplayDelay = 50;
						_zoneNameEdit.postDelayed(new Runnable(){
						    @Override
						    public void run(){
						        InputMethodManager imm = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
								imm.showSoftInput(_zoneNameEdit, 0);
						    }
						}, keyBoardDisplayDelay);
		       } else {
		    	   
		    	   // With no zones wanted, the constant-zone count is also forced to 0 and the
		    	   // constants screen is skipped.
		    	   if(_dataTSCommissioning.numZonesWanted == 0){
		    		   // no zones only constants
		    		   _dataTSCommissioning.numConstantZonesWanted = 0;
		    		   launchFromActivity(ActivityTSDealerPIN.class,_dataTSCommissioning);
		    		   
		    	   }else {
		    		   launchFromActivity(ActivityTSNumConstants.class,_dataTSCommissioning);
		    	   }

		       }

    
		  }
	
	
    private void showZone(Integer _thezone) {
    	_zoneIndex = _thezone;
    	// A name still equal to the default, such as ZONE 4, shows an empty field for fresh
    	// typing; any other stored name is shown and fully selected so typing replaces it.
    	String defaultZoneName =  "ZONE " + (_zoneIndex).toString();
    	
    	if(_dataTSCommissioning.zoneNames[_zoneIndex].equals(defaultZoneName)){
    		_zoneNameEdit.setText("");
    	}
    	else{
    		_zoneNameEdit.setText(_dataTSCommissioning.zoneNames[_zoneIndex], TextView.BufferType.EDITABLE);
    	}
    	
       Editable txt = _zoneNameEdit.getText();
       
       if(txt != null && !txt.toString().isEmpty()){
    	   _zoneNameEdit.selectAll();
       }
       // The instruction title ends with the current zone number.
       _textTitle.setText(getResources().getString(R.string.tsZoneNameInstructionString) + " " +  (_zoneIndex).toString());

	}
}
