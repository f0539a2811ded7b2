/*
 * Lists beacon configuration attributes, one row each, showing the attribute name, a colon and the
 * value. formatValue turns the raw byte array into text according to the attribute's declared
 * type. getView writes that text into the row, reusing a recycled row view when one is given.
 */
package com.telmeno.naologger.views.adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.ale.omniaccess.stellarlbs.installer.R;
import com.telmeno.advertisement.ByteUtils;
import com.telmeno.naosdk.fota.BeaconAttribute;

import java.util.List;

public class BeaconAttributeAdapter extends ArrayAdapter<BeaconAttribute> {
    public BeaconAttributeAdapter(Context context, int resource, List<BeaconAttribute> list) {
        super(context, resource, list);
    }

    /**
     * Reads only the leading bytes the type needs: UINT24 reads bytes 0 to 2, and INT8 and UINT8
     * read only byte 0, so a shorter value array throws ArrayIndexOutOfBoundsException for those
     * types.
     */
    private String formatValue(BeaconAttribute beaconAttribute) {
        byte[] value;
        switch (beaconAttribute.getType()) {
            case UINT24:
                // Pad the 24-bit value to four bytes before reading it as a 32-bit integer
                value = new byte[4];
                // Index 0 stays zero because new Java arrays are zero-filled, so the bytes 01 02
                // 03 become 00 01 02 03.
                value[1] = beaconAttribute.getValue()[0];
                value[2] = beaconAttribute.getValue()[1];
                value[3] = beaconAttribute.getValue()[2];
                return String.valueOf(ByteUtils.readUint32(value));
            case UINT32:
                return String.valueOf(ByteUtils.readUint32(beaconAttribute.getValue()));
            case UINT16:
                return String.valueOf((ByteUtils.readUint16(beaconAttribute.getValue())));
            case INT8:
                // Java bytes are signed, so a 0xFF byte prints as -1 here.
                return String.valueOf(beaconAttribute.getValue()[0]);
            case UINT8:
                // Masking with 255 drops the sign, so the same 0xFF byte prints as 255.
                return String.valueOf(beaconAttribute.getValue()[0] & 255);
            case STRING128:
                return ByteUtils.readString(beaconAttribute.getValue());
            default:
                return beaconAttribute.getValue().toString();
        }
    }

    @Override
    public View getView(int position, View view, ViewGroup parent) {
        if (view == null) {
            view = LayoutInflater.from(getContext()).inflate(R.layout.beacon_conf_attribute_row, null);
        }
        BeaconAttribute item = getItem(position);
        if (item != null) {
            TextView textView = (TextView) view.findViewById(R.id.attribute_name);
            // A null item leaves the recycled view's previous text in place.
            textView.setText(item.getName() + ":" + formatValue(item));
        }
        return view;
    }
}
