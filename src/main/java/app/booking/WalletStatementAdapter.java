/*
 * Renders a wallet statement as a table in a RecyclerView. Position 0 is a column header built
 * from string resources, and every later position is one transaction row. Each row reads a
 * MapLocation: getRegionName chooses the row type (ac, tr, cr or dr), getLatitude is shown as the
 * amount, getLongitude as the running balance and getCountryName as the date, while getCityName
 * and getAddressLine form the particulars text. Amounts and balances drop the decimals when they
 * are whole and otherwise show two places, and particulars with markup go through parseHtml.
 */
package app.booking;

import android.content.Context;
import android.graphics.Typeface;
import android.os.Build;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.RecyclerView;

import com.obretor.commuter.R;
import com.obretor.commuter.models.MapLocation;

import java.util.List;

public class WalletStatementAdapter extends RecyclerView.Adapter<WalletStatementAdapter.StatementViewHolder> {

    /**
     * The element at position 0 is fetched but never displayed, because that row is the header;
     * real transactions start at position 1.
     */
    List<MapLocation> items;
    Context context;

    public WalletStatementAdapter(List<MapLocation> items, Context context) {
        this.items = items;
        this.context = context;
    }

    public class StatementViewHolder extends RecyclerView.ViewHolder {
        public TextView dateText, amountText, balanceText, particularText;
        public View divider;

        public StatementViewHolder(View itemView) {
            super(itemView);
            dateText = itemView.findViewById(R.id.date);
            amountText = itemView.findViewById(R.id.amount);
            balanceText = itemView.findViewById(R.id.balance);
            particularText = itemView.findViewById(R.id.particular);
            divider = itemView.findViewById(R.id.recycler_divider);
        }
    }

    /**
     * Uses the flags form of Html.fromHtml in legacy mode on API 24 and later and the one-argument
     * form before that; any exception is printed and null is returned.
     */
    private Spanned parseHtml(String html) {
        Spanned text = null;
        try {
            if (Build.VERSION.SDK_INT >= 24) {
                text = Html.fromHtml(html, Html.FROM_HTML_MODE_LEGACY);
            } else {
                text = Html.fromHtml(html);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
        return text;
    }

    /**
     * Detects a whole amount by splitting its String.valueOf form at the dot. 12.0 gives the parts
     * 12 and 0, so the text is "+$12" or "-$12"; 12.5 has a non-zero fraction part and becomes
     * "+$12.50" through %.2f. The sign comes only from isCredit, not from the amount.
     */
    private void setAmountText(double amount, StatementViewHolder holder, boolean isCredit) {
        String amountText = String.valueOf(amount);
        String[] doubleSplit = amountText.split("\\.");
        if (Double.valueOf(doubleSplit[1]) == 0) {
            //no decimal parts
            if(isCredit) {
                holder.amountText.setText("+$" + doubleSplit[0]);
            } else {
                holder.amountText.setText("-$" + doubleSplit[0]);
            }
        } else {
            if(isCredit) {
                holder.amountText.setText("+$" + String.format("%.2f", amount));
            } else {
                holder.amountText.setText("-$" + String.format("%.2f", amount));
            }
        }
    }


    @Override
    public void onBindViewHolder(StatementViewHolder holder, int position) {
        MapLocation item = items.get(position);
        // Reset first because the tr branch may have set bold on this view, and the holder can be
        // reused for any other row.
        holder.particularText.setTypeface(null, Typeface.NORMAL);

        //header
        if (position == 0) {
            // Header colours are grey; transaction rows set the balance, date and particulars
            // colours below, since a reused holder may carry the header's grey.
            holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_898989));
            holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.color_898989));
            holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.color_898989));
            holder.particularText.setTextColor(ContextCompat.getColor(context, R.color.color_898989));

            holder.amountText.setText(context.getResources().getString(R.string.statement_amount_title));
            holder.balanceText.setText(context.getResources().getString(R.string.statement_bal_title));
            holder.dateText.setText(context.getResources().getString(R.string.statement_date_title));
            holder.particularText.setText(context.getResources().getString(R.string.statement_particular_title));

            holder.divider.setVisibility(View.VISIBLE);
        } else {

            // Hides the divider on the final row only; with five items, position 4 has none.
            int lastItemPosition = items.size();
            if (position == lastItemPosition - 1) {
                holder.divider.setVisibility(View.GONE);
            } else {
                holder.divider.setVisibility(View.VISIBLE);
            }
            holder.balanceText.setTextColor(ContextCompat.getColor(context, R.color.color_4a4a4a));
            holder.dateText.setTextColor(ContextCompat.getColor(context, R.color.color_4a4a4a));
            holder.particularText.setTextColor(ContextCompat.getColor(context, R.color.color_4a4a4a));
            // Rows with no type skip the amount and particulars and go straight to balance and
            // date.
            if (item.getRegionName() != null) {
                String statementType = item.getRegionName();
                // Missing city or address parts become empty strings so the type branches can call
                // equals and contains on them.
                String cityName = item.getCityName()!=null? item.getCityName(): "";
                String addressLine = item.getAddressLine()!=null? item.getAddressLine() : "";

                // ac is an activation row with bold resource text. A non-zero amount always shows
                // two decimals with a plus sign, for example 10 gives "+$10.00", and zero shows a
                // dash.
                if (statementType.equals("ac")) {
                    String text = "<b>" + context.getResources().getString(R.string.wallet_activated_success_text) +
                            "</b>";
                    Spanned htmlText = parseHtml(text);
                    if (htmlText != null)
                        holder.particularText.setText(htmlText);

                    if (item.getLatitude() != 0) {
                        holder.amountText.setText("+$" + String.format("%.2f", item.getLatitude()));
                    } else {
                        holder.amountText.setText("    -");
                    }

                    holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_4a4a4a));
                } else if (statementType.equals("tr")) {
                    if (addressLine == null) {
                        addressLine = "";
                    }
                    // A city part of exactly MISC shows the address part alone in bold. Otherwise
                    // the transfer sentence is shown only when both parts are non-empty, and the
                    // text is cleared when either is empty.
                    if (cityName.equals("MISC")) {
                        holder.particularText.setText(addressLine);
                        holder.particularText.setTypeface(null, Typeface.BOLD);
                    } else {
                        String text = "Transferred to <b>" + addressLine + " " + cityName + "</b> Account";
                        Spanned htmlText = parseHtml(text);
                        if (!cityName.isEmpty() && !addressLine.isEmpty()) {
                            if (htmlText != null) {
                                holder.particularText.setText(htmlText);
                            }
                        } else {
                            holder.particularText.setText("");
                        }
                    }
                    // Transfers are shown in red with a minus sign, through setAmountText with
                    // isCredit false.
                    holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.price_red));
                    if (item.getLatitude() != 0) {
                        setAmountText(item.getLatitude(), holder, false);
                    } else {
                        holder.amountText.setText("    -");
                    }
                } else if (statementType.equals("cr")) {
                    // Credits are green and signed plus; debits in the dr branch mirror this in
                    // red with a minus sign.
                    holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.color_4caf50));

                    if (item.getLatitude() != 0) {
                        setAmountText(item.getLatitude(), holder, true);
                    } else {
                        holder.amountText.setText("    -");
                    }

                    // Particulars for cr rows: a city part equal to voucher, ignoring case, shows
                    // the plain address part. A city part containing Ticket shows "Pass Ref" with
                    // the address in bold, unless it also contains Add-On; in that case, as with
                    // any other city part, the city and then the address are shown in bold.
                    if(cityName!=null && cityName.equalsIgnoreCase("voucher")) {
                        if(addressLine!=null) {
                            holder.particularText.setText(addressLine);
                        }
                    } else {
                        if (cityName != null && addressLine != null) {
                            String text = "";
                            if (cityName != null && cityName.contains("Ticket")) {
                                if(cityName.contains("Add-On")) {
                                    text = "<b>"+ cityName+"\n"+addressLine+"</b>";
                                } else {
                                    text = "Pass Ref <b>" + addressLine +"</b>";
                                }
                            } else {
                                text = "<b>" + cityName + "\n" + addressLine + "</b>";
                            }
                            Spanned htmlText = parseHtml(text);
                            holder.particularText.setText(htmlText);
                        }
                    }
                } else if (statementType.equals("dr")) {
                    Log.d("#AddOnDebug","dr values = "+cityName+", "+addressLine);

                    holder.amountText.setTextColor(ContextCompat.getColor(context, R.color.price_red));

                    if (item.getLatitude() != 0) {
                        setAmountText(item.getLatitude(), holder, false);
                    } else {
                        holder.amountText.setText("    -");
                    }
                    // Same particulars rules as the cr branch, except that a null parse result
                    // leaves the text unchanged.
                    if(cityName!=null && cityName.equalsIgnoreCase("voucher")) {
                        if(addressLine!=null) {
                            holder.particularText.setText(addressLine);
                        }
                    } else {
                        if (cityName != null && addressLine != null) {
                            String text = "";
                            if(cityName.contains("Ticket")) {
                                if (cityName.contains("Add-On")) {
                                    text = "<b>" + cityName + "\n" + addressLine + "</b>";
                                } else {
                                    text = "Pass Ref <b>" + addressLine + "</b>";
                                }
                            } else {
                                text ="<b>"+cityName+"\n"+addressLine+"</b>";
                            }
                            Spanned htmlText = parseHtml(text);
                            if (htmlText != null)
                                holder.particularText.setText(htmlText);
                        }
                    }
                }
            }

            // Balance uses the same whole-number test as setAmountText: 250.0 shows "$250" and
            // 250.75 shows "$250.75".
            String balanceText = String.valueOf(item.getLongitude());
            String[] balanceSplit = balanceText.split("\\.");

            if (Double.valueOf(balanceSplit[1]) == 0) {
                holder.balanceText.setText("$" + balanceSplit[0]);
            } else {
                holder.balanceText.setText("$" + String.format("%.2f", item.getLongitude()));
            }

            // The date text is cleared when absent so a reused row does not keep an older date.
            if (item.getCountryName() != null) {
                holder.dateText.setText(item.getCountryName());
            } else {
                holder.dateText.setText("");
            }

        }
    }

    @Override
    public StatementViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View listItem = LayoutInflater.from(parent.getContext()).inflate(R.layout.wallet_statement_item, parent, false);
        return new StatementViewHolder(listItem);
    }

    @Override
    public int getItemCount() {
        return items.size();
    }


}
