/*
 * Lists the given locales by their display names. The entry equal to the current locale is drawn
 * in the accent colour and the others in dark grey, where Locale.equals matches language, country
 * and variant. The row count comes from the locales list, because the superclass is built with no
 * items of its own.
 */
package hk.com.quavonex.netzhome.Adapter;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import hk.com.quavonex.netzhome.Model.Common;
import hk.com.quavonex.netzhome.R;

import java.util.List;
import java.util.Locale;

public class LanguageAdapter extends ArrayAdapter<String> {

    private Locale locale;
    private List<Locale> locales;

    private class ViewHolder {
        TextView textView;
    }

    @Override
    public int getCount() {
        return locales.size();
    }

    /**
     * The resource id goes only to the superclass, and getView inflates its own row layout.
     */
    public LanguageAdapter(@NonNull Context context, int resource, @NonNull List<Locale> _locales, Locale _locale) {
        super(context, resource);

        locale = _locale;
        locales = _locales;
    }

    @NonNull
    @Override
    public View getView(final int position, View convertView, @NonNull ViewGroup parent) {
        View vi = convertView;

        ViewHolder holder;

        // A new view is inflated only when there is none to reuse. Text, bottom line and
        // highlight are set on every call, since a recycled convertView still shows another row.
        if (vi == null) {

            vi = LayoutInflater.from(getContext()).inflate(R.layout.bubble_language_listitem_cell, parent, false);
            holder = new ViewHolder();

            holder.textView = (TextView) vi.findViewById(R.id.language_listitem_text);
            vi.setTag(holder);
        } else {
            holder = (ViewHolder) vi.getTag();
        }

        // Every row but the last shows a divider, so with three locales only position 2 hides its
        // bottom line.
        vi.findViewById(R.id.bubble_listitem_cell_bottomLine).setVisibility(position == getCount() - 1 ? View.GONE : View.VISIBLE);

        holder.textView.setText(Common.getDisplayNameForLocale(locales.get(position)));
        Log.v("currentLanguage", locales.get(position).getLanguage());
        // highlight the currently selected language
        if (position < locales.size() && locales.get(position).equals(locale))
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.accent));
        else
            holder.textView.setTextColor(getContext().getResources().getColor(R.color.darkerGrey));

        return vi;
    }
}
