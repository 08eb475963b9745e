/*
 * Shows a three-level picker of province, city and zone, with three header tabs over one list. The
 * setProvinceList, setCityList and setZoneList setters parse JSON into LocationItems, sort them by
 * first letter and then by name, and show them only if currentLevel matches. Tapping an item marks
 * it selected, updates the tabs, clears the lower levels, moves currentLevel one level down and
 * tells the listener, so the next setter call fills the now empty list. Tapping a tab with text
 * jumps back to that level and scrolls to the index picked there; tab taps are ignored between
 * showLoading and hideLoading.
 */
package com.vivo.demovideo.store.widget;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.vivo.demovideo.store.R;
import com.vivo.demovideo.store.util.JsonUtils;
import com.vivo.demovideo.store.util.StoreLogger;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import org.json.JSONArray;

public class LocationChoseView extends RelativeLayout implements AdapterView.OnItemClickListener {
 /**
  * Names with the same first letter are ordered by this collator, set up for the Chinese locale.
  */
 private static Collator collator =Collator.getInstance(Locale.CHINA);
 static Comparator<LocationItem> locationComparator =  new Comparator<LocationItem>() {
     @Override
     public int compare(LocationItem lhs, LocationItem rhs) {
         return compareItems(lhs, rhs);
     }

     public int compareItems(LocationItem lhs, LocationItem rhs) {
         // Items are grouped by the char code of the first letter of firstWord before names are
         // compared.
         if((lhs.firstWord.charAt(0) - rhs.firstWord.charAt(0)) != 0) {
             return lhs.firstWord.charAt(0) - rhs.firstWord.charAt(0);
         }
         return collator.compare(lhs.name, rhs.name);
     }
 };

 private ListView listView;
 private RelativeLayout container;
 private TextView provinceView;
 private TextView cityView;
 private TextView zoneView;
 private LocationAdapter adapter;
 private RelativeLayout loadingLayout;

 /**
  * Holds the level currently shown; addAll copies references, so selected flags set here land on
  * the same objects as in the level lists.
  */
 private List<LocationItem> currentItems = new ArrayList<LocationItem>();
 private List<LocationItem> provinces = new ArrayList<LocationItem>();
 private List<LocationItem> cities = new ArrayList<LocationItem>();
 private List<LocationItem> zones = new ArrayList<LocationItem>();
 /**
  * 1 is province, 2 city, 3 zone; it decides which setter refreshes the shown list.
  */
 private int currentLevel = 1;

 /**
  * Positions in the sorted lists, restored with setSelection when the matching tab is tapped.
  */
 private int provinceSelectedIndex = 0;
 private int citySelectedIndex = 0;
 private int zoneSelectedIndex = 0;

 private boolean loading  = false;

 private OnLocationSelectListener listener = null;
    public LocationChoseView(Context context) {
        this(context,null);
    }

    public LocationChoseView(Context context, AttributeSet attrs) {
        this(context,attrs,0);
    }

    public LocationChoseView(Context context, AttributeSet attrs, int defStyleAttr) {
        this(context,attrs,defStyleAttr,0);
    }

    public LocationChoseView(Context context, AttributeSet attrs, int defStyleAttr, int defStyleRes) {
        super(context, attrs, defStyleAttr, defStyleRes);

        LayoutInflater.from(context).inflate(R.layout.dialog_location_chose,this);
        adapter  = new LocationAdapter(context);
        container = findViewById(R.id.dialog_location);
        provinceView = findViewById(R.id.text_province);
        provinceView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                // A blank tab is not clickable; after a province is picked the zone tab is blank,
                // so zones are reachable only once a city is picked.
                if(!loading && !provinceView.getText().toString().trim().equals("")) {
                    provinceView.setTextColor(Color.parseColor("#415FFF"));
                    cityView.setTextColor(Color.BLACK);
                    zoneView.setTextColor(Color.BLACK);
                    currentLevel = 1;
                    currentItems.clear();
                    currentItems.addAll(provinces);
                    adapter.setItems(currentItems);
                    listView.setSelection(provinceSelectedIndex);
                }
            }
        });
        cityView = findViewById(R.id.text_city);
        cityView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!loading && !cityView.getText().toString().trim().equals("")) {
                    provinceView.setTextColor(Color.BLACK);
                    cityView.setTextColor(Color.parseColor("#415FFF"));
                    zoneView.setTextColor(Color.BLACK);
                    currentLevel = 2;
                    currentItems.clear();
                    currentItems.addAll(cities);
                    adapter.setItems(currentItems);
                    listView.setSelection(citySelectedIndex);
                }
            }
        });
        zoneView = findViewById(R.id.text_zone);
        zoneView.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if(!loading && !zoneView.getText().toString().trim().equals("")) {
                    provinceView.setTextColor(Color.BLACK);
                    cityView.setTextColor(Color.BLACK);
                    zoneView.setTextColor(Color.parseColor("#415FFF"));
                    currentLevel = 3;
                    currentItems.clear();
                    currentItems.addAll(zones);
                    adapter.setItems(currentItems);
                    listView.setSelection(zoneSelectedIndex);
                }
            }
        });

        listView = findViewById(R.id.location_list);
        listView.setAdapter(adapter);
        listView.setOnItemClickListener(this);
        loadingLayout  = findViewById(R.id.loading_layout);
    }

    public boolean isProvincesEmpty() {
        return provinces == null || provinces.size() == 0;
    }


    public void showLoading() {
        // The flag keeps repeated calls from doing anything and also blocks tab clicks while set.
        if(loadingLayout != null && !loading) {
            loadingLayout.setVisibility(VISIBLE);
            loading = true;
        }
    }

    public void hideLoading() {
        if(loadingLayout != null && loading) {
            loadingLayout.setVisibility(GONE);
            loading =false;
        }
    }

    public void  setProvinceList(JSONArray list) {
        provinces.clear();
        for (int i = 0; i < list.length(); i++) {
            provinces.add(new LocationItem(JsonUtils.getJSONObjectAt(list,i),1));
        }
        Collections.sort(provinces, locationComparator);
        // After sorting, only the first item of each letter run keeps firstWord and the rest are
        // blanked, e.g. A, A, B becomes "A", "", "B".
        String firstWord = "";
        for (int i = 0; i < provinces.size(); i++) {
            if(firstWord.equals(provinces.get(i).firstWord)) {
                provinces.get(i).firstWord = "";
            }else {
                firstWord = provinces.get(i).firstWord;
            }
        }
        // If the user is on another level, the list is only stored until its tab is tapped.
        if(currentLevel == 1) {
            currentItems.clear();
            currentItems.addAll(provinces);
            adapter.setItems(currentItems);
            if(listView!= null) {

                listView.setSelection(0);
            }
        }
    }

    public void  setCityList(JSONArray list) {
        cities.clear();

        for (int i = 0; i < list.length(); i++) {
            cities.add(new LocationItem(JsonUtils.getJSONObjectAt(list,i),2));
        }

        Collections.sort(cities, locationComparator);

        String firstWord = "";
        for (int i = 0; i < cities.size(); i++) {
            if(firstWord.equals(cities.get(i).firstWord)) {
                cities.get(i).firstWord = "";
            }else {
                firstWord = cities.get(i).firstWord;
            }
        }

        if(currentLevel == 2) {
            currentItems.clear();
            currentItems.addAll(cities);
            adapter.setItems(currentItems);
            if(listView!= null) {

                listView.setSelection(0);
            }
        }
    }

    public void  setZoneList(JSONArray list) {
        zones.clear();

        for (int i = 0; i < list.length(); i++) {
            zones.add(new LocationItem(JsonUtils.getJSONObjectAt(list,i),3));
        }
        Collections.sort(zones, locationComparator);

        String firstWord = "";
        for (int i = 0; i < zones.size(); i++) {
            if(firstWord.equals(zones.get(i).firstWord)) {
                zones.get(i).firstWord = "";
            }else {
                firstWord = zones.get(i).firstWord;
            }
        }

        if(currentLevel == 3) {
            currentItems.clear();
            currentItems.addAll(zones);
            adapter.setItems(currentItems);
            if(listView!= null) {
                listView.setSelection(0);
            }
        }
    }

    public void setOnLocationSelectListener(OnLocationSelectListener l) {

        listener = l;
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
       StoreLogger.logDebug("LocationChoseView","onItemClick position = " + position);

       // Clicks outside the shown items are ignored.
       if(position < 0 || position >= currentItems.size()) {
           return;
       }

       // type is the level number given to the LocationItem constructor by the matching setter.
       switch (currentItems.get(position).type) {
           case 1:
               provinceSelectedIndex = position;
               provinceView.setText(currentItems.get(position).name);
               cityView.setText("未选择");
               zoneView.setText("");
               provinceView.setTextColor(Color.BLACK);
               cityView.setTextColor(Color.parseColor("#415FFF"));
               zoneView.setTextColor(Color.BLACK);
               // Marks the province in currentItems before the lower levels are cleared.
               this.setLocationSelected(position);
               cities.clear();
               zones.clear();
               // The adapter now shows the empty city list, and with currentLevel at 2 the next
               // setCityList call fills it; currentItems still holds the provinces until then.
               adapter.setItems(cities);
               adapter.notifyDataSetChanged();
               container.setVisibility(VISIBLE);
               currentLevel = 2;
               if(listener != null) {
                   // currentItems has not been replaced yet, so this is still the chosen
                   // province's name.
                   listener.onProvinceSelected(currentItems.get(position).name);
               }
               break;
           case 2:
               citySelectedIndex = position;
               cityView.setText(currentItems.get(position).name);
               zoneView.setText("未选择");
               provinceView.setTextColor(Color.BLACK);
               cityView.setTextColor(Color.BLACK);
               zoneView.setTextColor(Color.parseColor("#415FFF"));
               this.setLocationSelected(position);
               zones.clear();
               adapter.setItems(zones);
               adapter.notifyDataSetChanged();
               container.setVisibility(VISIBLE);
               currentLevel = 3;
               if(listener != null) {
                   listener.onCitySelected(currentItems.get(position).name);
               }
               break;
           case 3:
               // Zone is the last level, so nothing is cleared and currentLevel stays 3.
               zoneSelectedIndex = position;
               zoneView.setText(currentItems.get(position).name);
               provinceView.setTextColor(Color.BLACK);
               cityView.setTextColor(Color.BLACK);
               zoneView.setTextColor(Color.BLACK);
               this.setLocationSelected(position);
               adapter.notifyDataSetChanged();
               container.setVisibility(VISIBLE);
               if(listener != null) {
                   listener.onZoneSelected(currentItems.get(position).name);
               }
               break;
           default:
               break;

       }
    }

    /**
     * Single selection: only the item at index is flagged, and an index out of range clears every
     * flag.
     */
    public void setLocationSelected(int index) {
        for (int i = 0; i < currentItems.size(); i++) {
            currentItems.get(i).selected = (index == i);
        }
    }

    public interface  OnLocationSelectListener {

        void onProvinceSelected(String name);

        void onCitySelected(String name);

        void onZoneSelected(String name);
    }
}
