/*
 * Bottom navigation bar built from an inflated layout that holds five icon views. The constructors
 * read the selectedTab XML attribute first and only then inflate, because initViews uses that
 * value to pick which icon gets its highlighted image. Each icon gets its own TabClickListener,
 * which compares the clicked view's id with selectedTab, so tapping the tab that is already
 * selected does nothing. Clicks never reassign selectedTab, so the selection stays as the layout
 * attribute set it.
 */
package com.alvelix.lke.controlview;

import android.content.Context;
import android.content.Intent;
import android.content.res.TypedArray;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.alvelix.lke.HomeActivity;
import com.alvelix.lke.R;

public class FooterBar extends FrameLayout {
    private ImageView dayIcon;
    private ImageView upIcon;
    private ImageView articleIcon;
    private ImageView buyIcon;
    private ImageView homeIcon;
    private String selectedTab;

    private Context context;
    public FooterBar(Context context, AttributeSet attrs) {
        super(context,attrs);
        readAttributes(context, attrs);
        // context is kept for the click handler, which starts activities with it; readAttributes
        // runs before this assignment and uses the constructor parameter instead.
        this.context=context;
        initViews(context);
    }
    public FooterBar(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        readAttributes(context,attrs);
        this.context=context;
        initViews(context);
    }
    private void initViews(Context context){
        LayoutInflater layoutInflater= LayoutInflater.from(context);
        // Passing this as root attaches the layout's views to this FrameLayout, so the returned
        // view is the bar itself and the icon lookups search its new children.
        View footerview=layoutInflater.inflate(R.layout.footerbar,this);

        homeIcon = footerview.findViewById(R.id.bot_icon_home);
        dayIcon = footerview.findViewById(R.id.bot_icon_day);
        upIcon = footerview.findViewById(R.id.bot_icon_up);
        articleIcon = footerview.findViewById(R.id.bot_icon_wenzhang);
        buyIcon = footerview.findViewById(R.id.bot_icon_buy);
        //1.加载所有图片
        if(selectedTab==null||selectedTab.equals("")) {
        }else{
            // Only one icon is switched to its _sel image; an empty or unrecognised selectedTab
            // leaves all five with the images set in the layout.
            if(selectedTab.equals("bot_icon_day")){
                dayIcon.setImageResource(R.mipmap.bot_icon_day_sel);
            }else if(selectedTab.equals("bot_icon_up")){
                upIcon.setImageResource(R.mipmap.bot_icon_up_sel);
            }else if(selectedTab.equals("bot_icon_wenzhang")){
                articleIcon.setImageResource(R.mipmap.bot_icon_wenzhang_sel);
            }else if(selectedTab.equals("bot_icon_buy")){
                buyIcon.setImageResource(R.mipmap.bot_icon_buy_sel);
            }else if(selectedTab.equals("bot_icon_home")){
                homeIcon.setImageResource(R.mipmap.bot_icon_home_sel);
            }
        }
//2.绑定点击监听
        homeIcon.setOnClickListener(new TabClickListener());
        dayIcon.setOnClickListener(new TabClickListener());
        upIcon.setOnClickListener(new TabClickListener());
        articleIcon.setOnClickListener(new TabClickListener());
        buyIcon.setOnClickListener(new TabClickListener());
    }
    /**
     * Only the selectedTab attribute is read; selectedTab is "" when the attribute is absent.
     */
    private void readAttributes(Context context, AttributeSet attrs) {
        TypedArray typedArray = context.obtainStyledAttributes(attrs, R.styleable.FooterBarAttr);
        // getString returns null for an unset attribute; that is kept as "" (no tab selected),
        // since the click handler calls equals on this value.
        selectedTab =  typedArray.getString(R.styleable.FooterBarAttr_selectedTab);
        if(selectedTab==null){
            selectedTab="";
        }
        // recycle hands the TypedArray back; selectedTab has already been copied out of it, so the
        // field stays valid.
        typedArray.recycle();
    }

    class TabClickListener implements View.OnClickListener {
        @Override
        public void onClick(View view) {
        switch (view.getId()){
            case R.id.bot_icon_home:
                if(!selectedTab.equals("bot_icon_home")){
                    // The bar's stored context is used without intent flags, so when the bar lives
                    // in an Activity the home screen is pushed onto that Activity's task.
                    Intent i=new Intent(context,HomeActivity.class);
                    context.startActivity(i);
                }
                break;
            case R.id.bot_icon_day:
                if(!selectedTab.equals("bot_icon_day")){
                    // Only the day icon's image is swapped; selectedTab keeps its value, so later
                    // clicks still compare against the original selection.
                    dayIcon.setImageResource(R.mipmap.bot_icon_day_sel);
                }
                break;
            case R.id.bot_icon_up:
                if(!selectedTab.equals("bot_icon_up")){
                }
                break;
            case R.id.bot_icon_wenzhang:
                if(!selectedTab.equals("bot_icon_wenzhang")){
                }
                break;
            case R.id.bot_icon_buy:
                if(!selectedTab.equals("bot_icon_buy")){
                }
            default:
                break;
        }
        }
    }

}
