/*
 * Lays out purchase plans (SetMealData) two per row: getCount returns the number of rows, and
 * getView cuts the pair for a row out of the shared list. Each half shows a price, picked by
 * selectType, discount_type, sale_type and promote_type. It also shows either a savings note with
 * the struck-through list price or a remark, and a highlighted background when its plan is
 * selected. Tapping a half passes its layout to the Callback, with the plan stored as the layout's
 * tag. The owner can then change the selection in the list and refresh the adapter, because the
 * list is kept by reference.
 */
package com.ft.login.activity.adapter;

import android.content.Context;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Build;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ft.login.R;
import com.ft.login.bean.SetMealData;
import com.github.shadowsocks.utils.StringUtils;

import java.util.LinkedList;
import java.util.List;

/**
 * 套餐  listView 适配器
 */
public class SetMealAdapter extends BaseAdapter implements View.OnClickListener {

    protected LayoutInflater inflater;
    protected Context context;
    protected int resource;
    /**
     * Plans in display order: the plan at index 2*row is drawn on the left of that row and the one
     * at 2*row+1 on the right.
     */
    protected LinkedList<SetMealData> list;
    /**
     * Receives taps on either half of a row; onClick calls it without a null check.
     */
    private final SetMealAdapter.Callback mCallback;

    public interface Callback {
        void click(View v);
    }

    public SetMealAdapter(Context context, int res, LinkedList<SetMealData> data, Callback callback) {
        this.inflater = LayoutInflater.from(context);
        this.context = context;
        this.resource = res;
        this.list = data;
        this.mCallback = callback;
    }

    @Override
    public int getCount() {
        // The row count is half the plan count, rounded up: 5 plans give 5/2 + 1 = 3 rows, 4 plans
        // give 2 rows, and an empty list gives 0.
        if (list.size() % 2 > 0) {
            return list.size() / 2 + 1;
        } else {
            return list.size() / 2;
        }
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public void onClick(View v) {
        // Both halves of every row use this adapter as their listener, and the clicked layout's
        // tag is its SetMealData.
        mCallback.click(v);//通过回调接口调用onClick方法
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        SetMealAdapter.ViewHolder viewholder;
        if (convertView == null) {
            convertView = inflater.inflate(resource, null);
            viewholder = new SetMealAdapter.ViewHolder(convertView);
            // On devices whose Build.BRAND equals the checked string, both sale prices are set to
            // 24sp. This runs only when a row is first inflated, and the size stays with that view
            // through recycling.
            if ("samsung".equals(Build.BRAND)) {
                viewholder.left_set_sale_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
                viewholder.right_set_sale_price.setTextSize(TypedValue.COMPLEX_UNIT_SP, 24);
            }
            convertView.setTag(viewholder);
        } else {
            viewholder = (SetMealAdapter.ViewHolder) convertView.getTag();
        }
        // Works out the slice for this row. With 5 plans, row 2 gives pos 4 and count 5 - 4 = 1,
        // so subList(4, 5) holds a single plan. Row 1 gives pos 2 and count 2, so subList(2, 4)
        // holds two.
        int pos = position * 2;
        int count = list.size();
        if (count - pos < 2) {
            count -= pos;
        } else {
            count = 2;
        }
        // subList returns a view backed by list, so the plans read below are the same objects the
        // owner changes.
        List<SetMealData> showData = list.subList(pos, pos + count);

        if (showData.size() > 0) {
            // Visibility is reset on every bind because a recycled row may have had its right
            // half, or everything, hidden by an earlier call.
            viewholder.right_white_layout.setVisibility(View.GONE);
            viewholder.left_layout.setVisibility(View.VISIBLE);
            viewholder.right_layout.setVisibility(View.VISIBLE);
            //套餐
            String sale_price;
            // Only plans of type "2" get their left price, currency sign and unit text set in this
            // block.
            if (showData.get(0).getType().equals("2")) {
                String selectType = showData.get(0).getSelectType();
                // 判断是否推荐价
                if (showData.get(0).getDiscount_type() == 2) {
                    if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                        sale_price = showData.get(0).getUs_price();
                        viewholder.left_price_icon.setText("$");
                    } else {
                        sale_price = showData.get(0).getPrice();
                        viewholder.left_price_icon.setText("¥");
                    }
                } else {
                    if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                        sale_price = showData.get(0).getUs_sale_price();
                        viewholder.left_price_icon.setText("$");
                    } else {
                        sale_price = showData.get(0).getSale_price();
                        viewholder.left_price_icon.setText("¥");
                    }
                }

                // 判断是否是活动月份的套餐
                if (showData.get(0).getPromote_type() == 2) {
                    viewholder.left_set_sale_price.setTextColor(Color.parseColor("#E65946"));
                    viewholder.left_price_icon.setTextColor(Color.parseColor("#E65946"));
                    viewholder.left_set_sale_price.setText(StringUtils.fenToYuan(sale_price));
                    viewholder.left_set_meal.setText("/" + showData.get(0).getPriceUnit(context));
                } else {
                    // 判断是否推荐价或不需要折扣
                    if (showData.get(0).getDiscount_type() == 2 || showData.get(0).getSale_type() == 1) {// 不需要优惠
                        if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                            sale_price = showData.get(0).getUs_price();
                            viewholder.left_price_icon.setText("$");
                        } else {
                            sale_price = showData.get(0).getPrice();
                            viewholder.left_price_icon.setText("¥");
                        }
                    } else {
                        if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                            sale_price = showData.get(0).getUs_sale_price();
                            viewholder.left_price_icon.setText("$");
                        } else {
                            sale_price = showData.get(0).getSale_price();
                            viewholder.left_price_icon.setText("¥");
                        }
                    }
                    viewholder.left_set_sale_price.setTextColor(Color.parseColor("#747474"));
                    viewholder.left_price_icon.setTextColor(Color.parseColor("#747474"));
                    viewholder.left_set_sale_price.setText(StringUtils.fenToYuan(sale_price));
                    viewholder.left_set_meal.setText("/" + showData.get(0).getPriceUnit(context));
                }
            }
            // 判断是否推荐价或折扣类型为不需要折扣
            if (showData.get(0).getDiscount_type() == 2) {// 推荐价
                viewholder.leftSaveNotesLayout.setVisibility(View.GONE);
                // 判断备注是否为空，推荐价才显示备注
                if (StringUtils.isEmpty(showData.get(0).getRemark())) {// 备注为空不显示备注
                    viewholder.leftRemarksLayout.setVisibility(View.GONE);
                } else {
                    viewholder.leftRemarksLayout.setVisibility(View.VISIBLE);
                    viewholder.leftRemarksTv.setText(showData.get(0).getRemark());
                }
            } else if (showData.get(0).getSale_type() == 1) { // 不需要折扣优惠
                // sale_type 1 without discount_type 2 shows neither the savings note nor the
                // remark.
                viewholder.leftSaveNotesLayout.setVisibility(View.GONE);
                viewholder.leftRemarksLayout.setVisibility(View.GONE);
            } else {
                viewholder.leftSaveNotesLayout.setVisibility(View.VISIBLE);// 显示优惠多少多少
                viewholder.leftRemarksLayout.setVisibility(View.GONE);
                viewholder.leftRemarksTv.setText("");
                // setFlags replaces the paint's flags with strike-through plus anti-aliasing, so
                // the original price is drawn crossed out.
                viewholder.left_set_meal_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                String selectType = showData.get(0).getSelectType();
                if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                    // The saving is the list price minus the sale price, both parsed as long. For
                    // example, "3000" and "2000" give 1000, which is passed to fenToYuan as the
                    // string "1000". Long.valueOf throws NumberFormatException if either field is
                    // not a whole number.
                    long diffOfPrices = Long.valueOf(showData.get(0).getUs_price()) - Long.valueOf(showData.get(0).getUs_sale_price());
                    viewholder.left_diff_of_prices.setText("$" + StringUtils.fenToYuan(diffOfPrices + ""));
                    viewholder.left_set_meal_price.setText("$" + StringUtils.fenToYuan(showData.get(0).getUs_price()));
                } else {
                    long diffOfPrices = Long.valueOf(showData.get(0).getPrice()) - Long.valueOf(showData.get(0).getSale_price());
                    // In this branch the text from R.string.rmb follows the amount, while the $
                    // branch puts its sign before the amount.
                    viewholder.left_diff_of_prices.setText(StringUtils.fenToYuan(diffOfPrices + "") + context.getResources().getString(R.string.rmb));
                    viewholder.left_set_meal_price.setText("¥" + StringUtils.fenToYuan(showData.get(0).getPrice()));
                }
            }
            // Selection sets the final colour of the left price and sign, red when selected and
            // grey (#747474) otherwise, together with the background image.
            if (showData.get(0).isSelect()) {
                viewholder.left_layout.setBackgroundResource(R.mipmap.set_meal_item_bg);
                viewholder.left_set_sale_price.setTextColor(Color.parseColor("#E65946"));
                viewholder.left_price_icon.setTextColor(Color.parseColor("#E65946"));
            } else {
                viewholder.left_layout.setBackgroundResource(R.mipmap.set_meal_item_no_bg);
                viewholder.left_set_sale_price.setTextColor(Color.parseColor("#747474"));
                viewholder.left_price_icon.setTextColor(Color.parseColor("#747474"));
            }
            // Storing the plan as the tag lets the Callback tell which plan was tapped from the
            // view alone.
            viewholder.left_layout.setOnClickListener(this);
            viewholder.left_layout.setTag(showData.get(0));
            // A second plan exists only when the slice has two entries. The right half then
            // follows the same rules as the left, using showData.get(1).
            if (showData.size() > 1) {
                viewholder.right_set_meal.setVisibility(View.VISIBLE);
                viewholder.right_set_meal_price.setVisibility(View.VISIBLE);
                if (showData.get(1).getType().equals("2")) { //套餐
                    String selectType = showData.get(1).getSelectType();
                    // 判断是否推荐价
                    if (showData.get(1).getDiscount_type() == 2) {
                        if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                            sale_price = showData.get(1).getUs_price();
                            viewholder.right_price_icon.setText("$");
                        } else {
                            sale_price = showData.get(1).getPrice();
                            viewholder.right_price_icon.setText("¥");
                        }
                    } else {
                        if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                            sale_price = showData.get(1).getUs_sale_price();
                            viewholder.right_price_icon.setText("$");
                        } else {
                            sale_price = showData.get(1).getSale_price();
                            viewholder.right_price_icon.setText("¥");
                        }
                    }
                    // 判断是否是活动月份的套餐
                    if (showData.get(1).getPromote_type() == 2) {
                        viewholder.right_set_sale_price.setTextColor(Color.parseColor("#E65946"));
                        viewholder.right_price_icon.setTextColor(Color.parseColor("#E65946"));
                        viewholder.right_set_sale_price.setText(StringUtils.fenToYuan(sale_price));
                        viewholder.right_set_meal.setText("/" + showData.get(1).getPriceUnit(context));
                    } else {
                        // 判断是否推荐价或不需要折扣
                        if (showData.get(1).getDiscount_type() == 2 || showData.get(1).getSale_type() == 1) {// 不需要优惠
                            if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                                sale_price = showData.get(1).getUs_price();
                                viewholder.right_price_icon.setText("$");
                            } else {
                                sale_price = showData.get(1).getPrice();
                                viewholder.right_price_icon.setText("¥");
                            }
                        } else {
                            if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                                sale_price = showData.get(1).getUs_sale_price();
                                viewholder.right_price_icon.setText("$");
                            } else {
                                sale_price = showData.get(1).getSale_price();
                                viewholder.right_price_icon.setText("¥");
                            }
                        }
                        viewholder.right_set_sale_price.setTextColor(Color.parseColor("#747474"));
                        viewholder.right_price_icon.setTextColor(Color.parseColor("#747474"));
                        viewholder.right_set_sale_price.setText(StringUtils.fenToYuan(sale_price));
                        viewholder.right_set_meal.setText("/" + showData.get(1).getPriceUnit(context));
                    }
                } else {
                    // A right-hand plan of any type other than "2" shows only its flow amount, in
                    // GB, as its unit text.
                    viewholder.right_set_meal.setText("/" + showData.get(1).getFlow() + "GB流量");
                }
                // 判断是否推荐价或折扣类型为不需要折扣
                if (showData.get(1).getDiscount_type() == 2) {// 推荐价
                    viewholder.rightSaveNotesLayout.setVisibility(View.GONE);
                    // 判断备注是否为空，推荐价才显示备注
                    if (StringUtils.isEmpty(showData.get(1).getRemark())) {
                        viewholder.rightRemarksLayout.setVisibility(View.GONE);
                    } else {
                        viewholder.rightRemarksLayout.setVisibility(View.VISIBLE);
                        viewholder.rightRemarksTv.setText(showData.get(1).getRemark());
                    }
                } else if (showData.get(1).getSale_type() == 1) { // 不需要折扣优惠
                    viewholder.rightSaveNotesLayout.setVisibility(View.GONE);
                    viewholder.rightRemarksLayout.setVisibility(View.GONE);
                } else {
                    viewholder.rightSaveNotesLayout.setVisibility(View.VISIBLE);
                    viewholder.rightRemarksLayout.setVisibility(View.GONE);
                    viewholder.rightRemarksTv.setText("");
                    viewholder.right_set_meal_price.getPaint().setFlags(Paint.STRIKE_THRU_TEXT_FLAG | Paint.ANTI_ALIAS_FLAG);
                    String selectType = showData.get(1).getSelectType();
                    if (!StringUtils.isEmpty(selectType) && selectType.equals("googlepay")) {
                        viewholder.right_set_meal_price.setText("$" + StringUtils.fenToYuan(showData.get(1).getUs_price()));
                        // Same subtraction as on the left, this time on the US fields; a
                        // non-numeric field throws NumberFormatException here too.
                        long diffOfPrices = Long.valueOf(showData.get(1).getUs_price()) - Long.valueOf(showData.get(1).getUs_sale_price());
                        viewholder.right_diff_of_prices.setText("$" + StringUtils.fenToYuan(diffOfPrices + ""));
                    } else {
                        viewholder.right_set_meal_price.setText("¥" + StringUtils.fenToYuan(showData.get(1).getPrice()));
                        long diffOfPrices = Long.valueOf(showData.get(1).getPrice()) - Long.valueOf(showData.get(1).getSale_price());
                        viewholder.right_diff_of_prices.setText(StringUtils.fenToYuan(diffOfPrices + "") + context.getResources().getString(R.string.rmb));
                    }
                }

                // Same selection colouring as the left half; set_meal_item_bg marks the selected
                // plan and set_meal_item_no_bg the others.
                if (showData.get(1).isSelect()) {
                    viewholder.right_layout.setBackgroundResource(R.mipmap.set_meal_item_bg);
                    viewholder.right_set_sale_price.setTextColor(Color.parseColor("#E65946"));
                    viewholder.right_price_icon.setTextColor(Color.parseColor("#E65946"));
                } else {
                    viewholder.right_layout.setBackgroundResource(R.mipmap.set_meal_item_no_bg);
                    viewholder.right_set_sale_price.setTextColor(Color.parseColor("#747474"));
                    viewholder.right_price_icon.setTextColor(Color.parseColor("#747474"));
                }
                viewholder.right_layout.setOnClickListener(this);
                // The right plan is stored as the tag so the Callback can tell the two halves of
                // the row apart.
                viewholder.right_layout.setTag(showData.get(1));
            } else {
                // With an odd number of plans the last row has a single plan, so its right half is
                // hidden and right_white_layout fills its place.
                viewholder.right_layout.setVisibility(View.GONE);
                viewholder.right_white_layout.setVisibility(View.VISIBLE);
            }

        } else {
            // An empty slice hides all three areas of the row.
            viewholder.left_layout.setVisibility(View.GONE);
            viewholder.right_layout.setVisibility(View.GONE);
            viewholder.right_white_layout.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds every view of a two-plan row. They are looked up once in the constructor and reused
     * through the row's tag.
     */
    public static class ViewHolder {

        TextView left_set_meal, left_set_meal_price, right_set_meal, right_set_meal_price;
        LinearLayout left_layout, right_layout, right_white_layout;
        TextView left_set_sale_price, right_set_sale_price;
        TextView left_diff_of_prices, right_diff_of_prices;
        /**
         * Savings-note areas, shown only for plans with neither discount_type 2 nor sale_type 1.
         */
        LinearLayout leftSaveNotesLayout, rightSaveNotesLayout;
        // 备注layout
        LinearLayout leftRemarksLayout, rightRemarksLayout;
        TextView leftRemarksTv, rightRemarksTv;

        /**
         * Currency sign shown before each sale price, set to $ or ¥ in getView.
         */
        TextView left_price_icon, right_price_icon;

        public ViewHolder(View view) {
            left_set_meal = view.findViewById(R.id.left_set_meal);
            left_set_meal_price = view.findViewById(R.id.left_set_meal_price);
            right_set_meal = view.findViewById(R.id.right_set_meal);
            right_set_meal_price = view.findViewById(R.id.right_set_meal_price);
            left_layout = view.findViewById(R.id.left_layout);
            right_layout = view.findViewById(R.id.right_layout);
            right_white_layout = view.findViewById(R.id.right_white_layout);
            left_set_sale_price = view.findViewById(R.id.left_set_sale_price);
            right_set_sale_price = view.findViewById(R.id.right_set_sale_price);
            left_diff_of_prices = view.findViewById(R.id.left_diff_of_prices);
            right_diff_of_prices = view.findViewById(R.id.right_diff_of_prices);
            leftSaveNotesLayout = view.findViewById(R.id.leftSaveNotesLayout);
            rightSaveNotesLayout = view.findViewById(R.id.rightSaveNotesLayout);
            leftRemarksLayout = view.findViewById(R.id.leftRemarksLayout);
            rightRemarksLayout = view.findViewById(R.id.rightRemarksLayout);
            leftRemarksTv = view.findViewById(R.id.leftRemarksTv);
            rightRemarksTv = view.findViewById(R.id.rightRemarksTv);

            left_price_icon = view.findViewById(R.id.left_price_icon);
            right_price_icon = view.findViewById(R.id.right_price_icon);
        }
    }
}
