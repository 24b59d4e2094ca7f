/*
 * Feeds a list view of printers using the same row layout as the Bluetooth list. The caller
 * assigns the public printers field directly. getView shows each printer's name and address and
 * marks the row whose compareTo against the printer given at construction returns 0.
 */
package com.dornemex.jdy.sdk.printer.kingdeeprint1;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.dornemex.jdy.sdk.printer.R;
import com.dornemex.jdy.sdk.printer.model.JPrinter;

import java.util.List;

/**
 * 打印机列表适配器
 */
public final class PrinterAdapter extends BaseAdapter {
  /**
   * This field has no setter. Callers assign it directly and must then call notifyDataSetChanged
   * themselves. While it is null the list shows no rows.
   */
  public List<JPrinter> printers;
  private Context context;
  private JPrinter selectedPrinter;

  public PrinterAdapter(Context context, JPrinter selectedPrinter) {
    this.context = context;
    this.selectedPrinter = selectedPrinter;
  }

  @Override
  public int getCount() {
    return printers == null ? 0 : printers.size();
  }

  @Override
  public Object getItem(int position) {
    return getPrinterAt(position);
  }

  private JPrinter getPrinterAt(int position) {
    // Returns null while printers is unassigned. Once it is set, an out-of-range position makes
    // List.get throw.
    return printers == null ? null : printers.get(position);
  }

  @Override
  public long getItemId(int position) {
    // The id is the position, so it is not stable if the list is replaced.
    return position;
  }

  @Override
  public View getView(int position, View convertView, ViewGroup parent) {
    ViewHolder vh;
    // A recycled row carries its ViewHolder as the tag, so the child views are looked up once per
    // inflated row.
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
    final JPrinter printer = getPrinterAt(position);
    if (printer != null) {
      vh.nameView.setText(printer.getName());
      vh.addressView.setText(printer.getAddress());
      // Selection uses compareTo returning 0 rather than equals, so the ordering JPrinter defines
      // decides which row is checked. Both branches set visibility because a recycled row keeps
      // its previous state.
      if (printer.compareTo(selectedPrinter) == 0) {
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
