/*
 * Feeds a list view with legend rows, each showing a Legend's name and bitmap. The constructor
 * keeps the caller's list by reference and copies it into legendArray. getCount, getItem and
 * getView read only that array. A data-set observer recopies the list on notifyDataSetChanged, so
 * later edits to the list appear only after that call.
 */
package gisdata.FieldMap;

import android.content.Context;
import android.database.DataSetObserver;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.esri.android.map.Layer;
import com.esri.core.symbol.Symbol;

import java.util.ArrayList;

public class ShowLegendAdapter extends BaseAdapter {

	ArrayList<Symbol> symbols = new ArrayList<Symbol>();
    /**
     * Sized when the adapter is built, so PobudeActivity.lokalneDefinicije must already be
     * non-null at that point.
     */
    Layer[] mapLayers = new Layer[PobudeActivity.lokalneDefinicije.size()];
    ArrayList<Legend> legendList = new ArrayList<Legend>();
    Legend[] legendArray;
    Context context;
    String lyrName;
    int count;
    LayoutInflater lInflator;
    
    public ShowLegendAdapter(Context context, String layerName, ArrayList<Legend> list, int count)
    {
        // this.count is still 0 here, so toArray sizes the array to the list
        legendArray = new Legend[this.count];
        this.context = context;
        lyrName = layerName;
        this.count = count;
        lInflator = LayoutInflater.from(context);
        legendList = list;
        legendArray = legendList.toArray(legendArray);
        // Observing its own changes lets notifyDataSetChanged rebuild legendArray from the current
        // contents of legendList.
        this.registerDataSetObserver(new DataSetObserver()
        {
              @Override
              public void onChanged()
              {
            	legendArray = legendList.toArray(new Legend[legendList.size()]);
              }
        });
    }

	@Override
	public int getCount() {
		// Counts the copy of the passed list, made at construction and again on
		// notifyDataSetChanged, not the count argument.
		return legendArray.length;
	}

	@Override
	public Object getItem(int position) {
		// Positions outside 0 to getCount() - 1 throw ArrayIndexOutOfBoundsException.
		return legendArray[position];
	}

	@Override
	public long getItemId(int position) {
		// The id is the position, so ids move when items are added to or removed from the list.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		Legend legend = (Legend) this.getItem(position);
		
		// Each call inflates a new legend_rows view without attaching it to parent.
		View newView = lInflator.inflate(R.layout.legend_rows, null);
		
		TextView layerName = newView.findViewById(R.id.field_alias_txt);
		layerName.setText(legend.getName());
		
		ImageView imgView = newView.findViewById(R.id.imageView1);
		imgView.setImageBitmap(legend.getBitmap());
		
		return newView;
	}

}
