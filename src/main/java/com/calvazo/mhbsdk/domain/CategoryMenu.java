/*
 * Builds a menu model from a CategoryResponse and also holds two static navigation helpers. When
 * the response's all-category flag is "Y", the constructor keeps only that flag and leaves sub
 * null. For any other value it copies each sub-category's code, all-data flag and year-month list
 * into its own CategoryItem. The year-month list objects are shared with the response, not copied.
 */
package com.calvazo.mhbsdk.domain;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.List;

/**
 * CategoryMenu
 */
public final class CategoryMenu {

    private String sAllCtgy;
    private List<CategoryItem> sub;
    public CategoryMenu(CategoryResponse categoryResponse) {
        this.sAllCtgy = categoryResponse.getAllCtgy();
        if(sAllCtgy.equals("Y")){
            this.sub = null;
        }else{
            sub = new ArrayList<>();
            for(int i = 0 ; i < categoryResponse.getSub().size() ; i++) {
                CategoryItem item = new CategoryItem();
                item.setAllData(categoryResponse.getSub().get(i).getAllData());
                item.setCtgy(categoryResponse.getSub().get(i).getCtgy());
                item.setDataYM(categoryResponse.getSub().get(i).getDataYM());
                this.sub.add(item);
            }
        }
    }
    public CategoryMenu() {

    }
    final class CategoryItem {

        private String sCtgy;
        private String sAllData;
        private List<String> sDataYM;

        public final void setCtgy(String ctgy) {
            this.sCtgy = ctgy;
        }

        public final void setAllData(String allData) {
            this.sAllData = allData;
        }

        public final void setDataYM(List<String> dataYM) {
            this.sDataYM = dataYM;
        }
    }


    /**
     * @param aActivity Activity
     * @param classs ActivityName.class 下一頁
     */
    public static void startActivityAndCloseApp(Activity aActivity, Class<?> classs) {
        // Starts the target with an isCloseApp extra set to true and FLAG_ACTIVITY_CLEAR_TOP, so
        // if the target already runs in the task, the activities above it are finished.
        final Intent mIntent = new Intent() ;
        final Bundle mBundle = new Bundle() ;
        mBundle.putBoolean("isCloseApp", true);
        mIntent.putExtras(mBundle);
        mIntent.setClass(aActivity, classs);
        mIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        aActivity.startActivity(mIntent);
    }


    /**
     * 如果有安裝該 app , 則進入該 app , 否則會跳到 google play 安裝該 app
     *
     * @param aActivity Activity
     */
    public static void launchOrOpenStore(Activity aActivity, String packageName) {
        Intent queryIntent = null ;
        try
        {
            // Starts the installed package's launch activity in a new task. When none exists it
            // opens a market details URI for the package instead. Any exception, such as no
            // activity able to handle that URI, is caught and dropped, so the method then returns
            // without effect.
            queryIntent = aActivity.getPackageManager().getLaunchIntentForPackage(packageName) ;
            if( queryIntent != null)
            {
                queryIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK) ;
                aActivity.startActivity(queryIntent) ;
            }
            else
            {
                Intent i = new Intent(Intent.ACTION_VIEW) ;
                i.addFlags( Intent.FLAG_ACTIVITY_NEW_TASK) ;
                i.setData(Uri.parse("market://details?id=" + packageName)) ;
                aActivity.startActivity(i) ;
            }
        }
        catch ( Exception e )
        {}
    }
}
