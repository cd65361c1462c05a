// Replacement for the AndroidPicker library's AddressPicker (com.github.gzuliyujiang.wheelpicker,
// not served): a bottom dialog with province, city and county wheels (plain NumberPickers) over
// the mainland division data in res/raw/wheelpicker_address.json; confirm hands the three picked
// entities to the listener.
package com.github.gzuliyujiang.wheelpicker;

import android.app.Activity;
import android.app.Dialog;
import android.graphics.Color;
import android.view.Gravity;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * The mode given to setAddressMode is stored but never read, so this stub always shows province,
 * city and county wheels, whereas the library's other modes show only province and city, or only
 * city and county.
 */
public class AddressPicker extends Dialog {

    private final Activity activity;
    private int addressMode;
    private OnAddressPickedListener onAddressPickedListener;
    private final List<ProvinceEntity> provinces = new ArrayList<>();
    private NumberPicker provinceWheel;
    private NumberPicker cityWheel;
    private NumberPicker countyWheel;

    public AddressPicker(Activity activity) {
        super(activity);
        this.activity = activity;
    }

    /** 0 is province, city and county, the mode the app uses. */
    public void setAddressMode(int addressMode) {
        this.addressMode = addressMode;
    }

    public void setOnAddressPickedListener(OnAddressPickedListener onAddressPickedListener) {
        this.onAddressPickedListener = onAddressPickedListener;
    }

    @Override
    public void show() {
        if (provinces.isEmpty()) {
            loadData();
            buildViews();
        }
        super.show();
    }

    private void loadData() {
        int id = activity.getResources().getIdentifier("wheelpicker_address", "raw", activity.getPackageName());
        try (InputStream in = activity.getResources().openRawResource(id)) {
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int n;
            while ((n = in.read(buffer)) != -1) {
                bytes.write(buffer, 0, n);
            }
            JSONArray provinceArray = new JSONArray(bytes.toString("UTF-8"));
            for (int i = 0; i < provinceArray.length(); i++) {
                JSONObject p = provinceArray.getJSONObject(i);
                ProvinceEntity province = new ProvinceEntity(p.getString("code"), p.getString("name"));
                JSONArray cityArray = p.optJSONArray("children");
                for (int j = 0; cityArray != null && j < cityArray.length(); j++) {
                    JSONObject c = cityArray.getJSONObject(j);
                    // The data lists a municipality's districts under "市辖区"; the municipality's
                    // own name reads better as the city.
                    String cityName = "市辖区".equals(c.getString("name")) ? province.getName() : c.getString("name");
                    CityEntity city = new CityEntity(c.getString("code"), cityName);
                    JSONArray countyArray = c.optJSONArray("children");
                    for (int k = 0; countyArray != null && k < countyArray.length(); k++) {
                        JSONObject a = countyArray.getJSONObject(k);
                        city.counties.add(new CountyEntity(a.getString("code"), a.getString("name")));
                    }
                    province.cities.add(city);
                }
                provinces.add(province);
            }
        } catch (Exception e) {
            throw new IllegalStateException("address data res/raw/wheelpicker_address.json unreadable", e);
        }
    }

    private void buildViews() {
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        LinearLayout root = new LinearLayout(getContext());
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);

        LinearLayout bar = new LinearLayout(getContext());
        TextView cancel = barButton("取消");
        TextView confirm = barButton("确定");
        LinearLayout.LayoutParams gap = new LinearLayout.LayoutParams(0, 1, 1f);
        bar.addView(cancel);
        bar.addView(new TextView(getContext()), gap);
        bar.addView(confirm);
        root.addView(bar);

        LinearLayout wheels = new LinearLayout(getContext());
        provinceWheel = wheel(wheels);
        cityWheel = wheel(wheels);
        countyWheel = wheel(wheels);
        root.addView(wheels);

        String[] provinceNames = new String[provinces.size()];
        for (int i = 0; i < provinceNames.length; i++) {
            provinceNames[i] = provinces.get(i).getName();
        }
        setValues(provinceWheel, provinceNames);
        provinceWheel.setOnValueChangedListener((picker, oldVal, newVal) -> showCities());
        cityWheel.setOnValueChangedListener((picker, oldVal, newVal) -> showCounties());
        showCities();

        cancel.setOnClickListener(v -> dismiss());
        confirm.setOnClickListener(v -> {
            ProvinceEntity province = provinces.get(provinceWheel.getValue());
            CityEntity city = province.cities.isEmpty() ? null : province.cities.get(cityWheel.getValue());
            CountyEntity county = city == null || city.counties.isEmpty() ? null : city.counties.get(countyWheel.getValue());
            dismiss();
            if (onAddressPickedListener != null) {
                onAddressPickedListener.onAddressPicked(province, city, county);
            }
        });

        setContentView(root);
        Window window = getWindow();
        if (window != null) {
            window.setGravity(Gravity.BOTTOM);
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showCities() {
        List<CityEntity> cities = provinces.get(provinceWheel.getValue()).cities;
        String[] names = new String[cities.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = cities.get(i).getName();
        }
        setValues(cityWheel, names);
        showCounties();
    }

    private void showCounties() {
        List<CityEntity> cities = provinces.get(provinceWheel.getValue()).cities;
        List<CountyEntity> counties = cities.isEmpty() ? new ArrayList<>() : cities.get(cityWheel.getValue()).counties;
        String[] names = new String[counties.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = counties.get(i).getName();
        }
        setValues(countyWheel, names);
    }

    private static void setValues(NumberPicker wheel, String[] names) {
        if (names.length == 0) {
            names = new String[]{""};
        }
        // Displayed values are dropped first, as the old array may be shorter than the new range.
        wheel.setDisplayedValues(null);
        wheel.setMinValue(0);
        wheel.setMaxValue(names.length - 1);
        wheel.setDisplayedValues(names);
        wheel.setValue(0);
    }

    private NumberPicker wheel(LinearLayout parent) {
        NumberPicker wheel = new NumberPicker(getContext());
        wheel.setDescendantFocusability(NumberPicker.FOCUS_BLOCK_DESCENDANTS);
        wheel.setWrapSelectorWheel(false);
        parent.addView(wheel, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
        return wheel;
    }

    private TextView barButton(String text) {
        TextView button = new TextView(getContext());
        button.setText(text);
        button.setTextSize(16);
        button.setTextColor(Color.parseColor("#538EFF"));
        int padding = (int) (16 * getContext().getResources().getDisplayMetrics().density);
        button.setPadding(padding, padding, padding, padding);
        return button;
    }
}
