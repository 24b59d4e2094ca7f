/*
 * Feeds a list view of Bluetooth printers. setDevices copies the caller's list into an internal
 * list, and the BaseAdapter callbacks read that list. getView fills the shared row layout with
 * each device's name and address. It shows the check icon only on the row whose address equals the
 * address passed to the constructor, and that selection cannot be changed afterwards. setDevices
 * does not notify the view, so the caller must call notifyDataSetChanged after it.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint1;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornemex.jdy.sdk.printer.R;
import com.dornemex.jdy.sdk.printer.model.JBluetoothDevice;

import java.util.ArrayList;
import java.util.List;

/**
 * 蓝牙打印机列表适配器
 */
public final class BluetoothDeviceAdapter extends BaseAdapter {
  /**
   * Stays null until the first setDevices call, and getCount reports 0 until then.
   */
  private List<JBluetoothDevice> devices;
  private Context context;
  private String selectedAddress;

  public BluetoothDeviceAdapter(Context context, String address) {
    this.context = context;
    selectedAddress = address;
  }

  /**
   * The entries are copied into a list owned by the adapter, so later changes to the caller's list
   * do not show here. Passing null leaves the list empty.
   */
  public void setDevices(List<JBluetoothDevice> devices) {
    if (this.devices == null) {
      this.devices = new ArrayList<>();
    } else {
      this.devices.clear();
    }
    if (devices != null) {
      this.devices.addAll(devices);
    }
  }

  @Override
  public int getCount() {
    return devices == null ? 0 : devices.size();
  }

  @Override
  public Object getItem(int position) {
    return getDeviceAt(position);
  }

  private JBluetoothDevice getDeviceAt(int position) {
    // Returns null only before setDevices has been called. After that, an out-of-range position
    // makes List.get throw.
    return devices == null ? null : devices.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is simply the position, so it changes whenever setDevices reorders or replaces the
    // entries.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder vh;
    // A recycled row carries its ViewHolder as the tag, which avoids repeating the findViewById
    // lookups.
    if (convertView == null) {
      vh = new ViewHolder();
      convertView = LayoutInflater.from(context).inflate(R.layout.item_sale_printer_select, null);
      vh.nameView = (TextView) convertView.findViewById(R.id.tv_name);
      vh.addressView = (TextView) convertView.findViewById(R.id.tv_address);
      vh.checkView = (ImageView) convertView.findViewById(R.id.iv_select);
      convertView.setTag(vh);
    } else {
      vh = (ViewHolder) convertView.getTag();
    }
    final JBluetoothDevice device = getDeviceAt(position);
    // A null entry leaves a recycled row showing whatever it displayed before.
    if (device != null) {
      vh.nameView.setText(device.getName());
      vh.addressView.setText(device.getDevice().getAddress());
      // The isEmpty check guards against a null address before equals is called, and an empty
      // address is never shown as selected. Both branches set visibility because a recycled row
      // keeps its previous state.
      if (!TextUtils.isEmpty(device.getDevice().getAddress())
          && device.getDevice().getAddress().equals(selectedAddress)) {
        vh.checkView.setVisibility(View.VISIBLE);
      } else {
        vh.checkView.setVisibility(View.GONE);
      }
    }

    return convertView;
  }

  /** 适配器视图持有类 */
  static final class ViewHolder {
    TextView nameView;
    TextView addressView;
    ImageView checkView;
  }
}
