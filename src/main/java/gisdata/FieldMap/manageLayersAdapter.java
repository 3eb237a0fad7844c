/*
 * A list adapter that shows one row per feature layer held in PobudeActivity.lokalneDefinicije.
 * Each row has a checkbox that makes the layer active, a checkbox for visibility, and a field for
 * opacity as a percentage. Widgets find their layer by name: each tag is a prefix plus the layer
 * name, and listeners strip the prefix and search the shared definitions for a feature layer with
 * that name. Checking an active box calls PobudeActivity.setActiveLayerByName and then walks the
 * list's view tree to uncheck the other active boxes.
 */
package gisdata.FieldMap;

import android.content.Context;
import android.database.DataSetObserver;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import com.esri.android.map.Layer;

import java.util.ArrayList;

public class manageLayersAdapter extends BaseAdapter {
	ArrayList<String> arrayListOfLayerNames=new ArrayList<String>();
	String activeLayer;
	/**
	 * Sized once, from the definitions present when the adapter is created, and filled from them
	 * again when the data set changes.
	 */
	Layer[] mapLayers = new Layer[PobudeActivity.lokalneDefinicije.size()];
	Context context;
	LayoutInflater lInflator;
	public manageLayersAdapter(Context pContext,String pLayerName,String pActiveLayer){
		context=pContext;
		lInflator=LayoutInflater.from(pContext);
		activeLayer=pActiveLayer;
		for(int x=0;x<PobudeActivity.lokalneDefinicije.size();x++){
			mapLayers[x]=PobudeActivity.lokalneDefinicije.get(x).featureLayer;
		}
		
		registerDataSetObserver(new DataSetObserver() {
            @Override
            public void onChanged() {
                // The array keeps its old length, so definitions added after construction are not
                // shown, and the shared list must still hold at least that many entries or get(x)
                // throws.
                mapLayers = new Layer[mapLayers.length];
                for(int x=0;x<mapLayers.length;x++){
                	mapLayers[x]=PobudeActivity.lokalneDefinicije.get(x).featureLayer;
                }
            }
        });
	}
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final Layer lyr=getItem(position);		
		// A new row is inflated on every call, so listeners are never stacked on a recycled view.
		View view =lInflator.inflate(R.layout.layers_row, null); 
		
		TextView layerName=view.findViewById(R.id.field_alias_txt);
		layerName.setWidth(200);
		layerName.setText(lyr.getName());
				
		CheckBox cbActive=view.findViewById(R.id.checkBox1);
		cbActive.setTag("active_"+lyr.getName());
		// Only the row named by the constructor's activeLayer starts checked; later changes are
		// tracked through PobudeActivity.activeLayerName.
		if(lyr.getName().equals(activeLayer)){
			cbActive.setSelected(true);
			cbActive.setChecked(true);
		}
		
		cbActive.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg0.isChecked()){
					String lName=((String) arg0.getTag()).replace("active_", "");
					PobudeActivity.setActiveLayerByName(lName);
					changeActiveLayer(parent,"active_"+lName);
				
				}else{
					// the active layer cannot be unchecked
					String lName=((String) arg0.getTag()).replace("active_", "");
					// Unchecking the active layer's box re-checks it, so one layer stays active.
					// setChecked(true) fires this listener again with isChecked true, so the
					// active layer is set again by the same name.
					if(lName.equals(PobudeActivity.activeLayerName)){
						arg0.setSelected(true);
						arg0.setChecked(true);
					}	
				}
			}
		});
		
		
		CheckBox cbVisible=view.findViewById(R.id.checkBox2);
		cbVisible.setTag("visible_"+lyr.getName());
		if(lyr.isVisible()){
			cbVisible.setSelected(true);
			cbVisible.setChecked(true);
		}
		
		
		cbVisible.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if(arg0.isChecked()){
					String changeForLayer=((String) arg0.getTag()).replace("visible_", "");
					setLayerVisibility(changeForLayer,true);
				}else{
					String changeForLayer=((String) arg0.getTag()).replace("visible_", "");
					setLayerVisibility(changeForLayer,false);
				}
			}
		});
		
		final EditText lyrOpacityEditText=view.findViewById(R.id.editTextOpacity);
		lyrOpacityEditText.setTag("opacity_"+lyr.getName());
		
	 	InputFilter[] filterArray = new InputFilter[1];
	 	// Three characters allow values up to 999, which is why afterTextChanged checks for values
	 	// above 100.
	 	filterArray[0] = new InputFilter.LengthFilter(3);
	 	lyrOpacityEditText.setFilters(filterArray); 	
	 	// The layer holds opacity as a fraction, so 0.45 is shown as 45.
	 	float opac=lyr.getOpacity()*100;
	 	if(lyr.getOpacity()>100){
	 		opac=100;
	 	}
	 	lyrOpacityEditText.setText(Integer.toString(Math.round(opac)));
	 	lyrOpacityEditText.addTextChangedListener(new TextWatcher() {
	        @Override
	        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
	        }
	        @Override
	        public void onTextChanged(CharSequence s, int start, int before, int count) {
	        }
	        @Override
	        public void afterTextChanged(Editable s) {
	        	if(!s.toString().equals("")){	
	        		float newOpacity = Float.parseFloat(s.toString());
	        		if(newOpacity<=100){
	        				setLayerOpacity(lyrOpacityEditText.getTag(),newOpacity);
	        		}else{
	        			 // value above 100: delete the last typed character and apply the rest
	        	       	 KeyEvent event = new KeyEvent(0, 0, KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_DEL, 0, 0, 0, 0, KeyEvent.FLAG_SOFT_KEYBOARD | KeyEvent.FLAG_KEEP_TOUCH_MODE);
	        	    	 lyrOpacityEditText.dispatchKeyEvent(event);
	        	    	 newOpacity = Float.parseFloat(s.toString());
	        	    	 setLayerOpacity(lyrOpacityEditText.getTag(),newOpacity);   	    	 
	        		}
	        	}
	        }
	    });			
		
		
		
		return view;
	}

	@Override
	public int getCount() {
		// The count is the array length fixed when the adapter was created.
		return mapLayers.length;
	}

	@Override
	public Layer getItem(int position) {
		return mapLayers[position];
	}

	@Override
	public long getItemId(int position) {
		return position;
	}
	
	
	/**
	 * Every definition whose layer name matches is changed, and a name with no match changes
	 * nothing.
	 */
	public void setLayerVisibility(String pName,boolean visibleStatus){
	     for(LokalnaDefinicijaSloja lokDef:PobudeActivity.lokalneDefinicije){
	    	 if(lokDef.featureLayer.getName().equals(pName)){
	    		 lokDef.featureLayer.setVisible(visibleStatus); 
	    	}
	     }
	}
	
	// unchecks every other "active_" checkbox, descending into child view groups
	public void changeActiveLayer(ViewGroup parent,String newActive){
		
		View v=null;
		// A child that is not a CheckBox, or has no tag, throws and is retried as a ViewGroup, for
		// example ListView, then row layout, then checkbox. Views that are neither are skipped by
		// the inner catch.
		for(int x=0;x<parent.getChildCount();x++){
			try{
				v=parent.getChildAt(x);
				String tag=(String) ((CheckBox)v).getTag();
				// Visibility and opacity widgets are left alone because their tags lack the
				// "active_" prefix.
				if(!tag.equals(newActive)&&tag.contains("active_")){
					((CheckBox)v).setChecked(false);
				}
			}catch(Exception e){
				
				try{
					changeActiveLayer((ViewGroup)v,newActive);
				}catch(Exception e2){
					
				}
			}
		}
	}
	/**
	 * Counts views by their selected flag, which this adapter only ever sets to true, not by their
	 * checked state. A nested group adds one when it contains any selected box.
	 */
	public boolean isNoneSelected(ViewGroup parent){
		int selected=0;
		View v=null;
		for(int x=0;x<parent.getChildCount();x++){
			try{
				v=parent.getChildAt(x);
				
				String tag=(String) ((CheckBox)v).getTag();
				
				if(tag.contains("active_")){
					if(v.isSelected()){
						selected++;
					}
				}
			}catch(Exception e){
				try{
					if(!isNoneSelected((ViewGroup)v)){
						selected++;
					}
				}catch(Exception e2){}
			}
		}
		
		
		boolean noneSelected=selected==0;
		return noneSelected;
	}
	
	public void setLayerOpacity(Object pName,float opacity){
		// Converts the percentage to a fraction, so 45 becomes 0.45. The tag's "opacity_" prefix
		// is removed to get the layer name.
		float op=opacity/100;
		String layerName=((String) pName).replace("opacity_", "");
	     for(LokalnaDefinicijaSloja lokDef:PobudeActivity.lokalneDefinicije){
	    	 if(lokDef.featureLayer.getName().equals(layerName)){
	    		 lokDef.featureLayer.setOpacity(op);
	    	}
	     }
	}
	
}
