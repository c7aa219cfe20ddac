/*
 * Holds the string codes the app uses for house types, roles, genders, bill types, sort orders and
 * preferred rooms, and helpers that turn them into lists for selection fields. Several helpers
 * come in pairs, one returning localized labels and the other the codes, with matching indexes, so
 * a label picked at position i corresponds to the code at i. Each helper builds a new list on
 * every call. It also converts square feet to square metres.
 */
package com.meldetec.gangpiaojia;

import java.util.ArrayList;
import java.util.List;

public class Constant {
    public static int DASHBOARD_TOTAL=15;
    public static String LANG_EN="en";
    public static String LANG_ZH_HK="zh_HK";
    public static String LANG_ZH_CN="zh_CN";

    public static String HOUSE_TYPE_STUDENT_LEASING_ROOM="student_leasing_room";
    public static String HOUSE_TYPE_LEASING_HOUSE="leasing_house";
    public static String HOUSE_TYPE_LEASING_DORM="leasing_dorm";
    public static String HOUSE_TYPE_LEASING_ROOM="leasing_room";

    public static String ROLE_STUDENT="student";
    public static String ROLE_AGENT="agent";
    public static String ROLE_INDIVIDUAL_OWNER="individual_owner";
    public static String ROLE_COMPANY_OWNER="company_owner";

    public static String GENDER_MALE="M";
    public static String GENDER_FEMALE="F";

    public static int PAYMENT_STATUS_PENDING=200;
    public static int PAYMENT_STATUS_PAID=100;

    public static String PROMOTE_TYPE_GOLDEN="golden";
    public static String PROMOTE_TYPE_TOP_STICKY="top_sticky";

    /**
     * Bill type codes. BillFragmentActivity compares each bill's type against these to choose its
     * tab.
     */
    public static String BILL_TYPE_WATER="water";
    public static String BILL_TYPE_ELECTRICITY="electricity";
    public static String BILL_TYPE_GAS="gas";
    public static String BILL_TYPE_RENT="rent";

    public static int POST_RENTAL_PHOTOS_LIMIT=9;

    public static String FILTER_SORT_DEFAULT="default";
    public static String FILTER_SORT_RENT_ASCE="rent_asce";
    public static String FILTER_SORT_RENT_DESC="rent_desc";
    public static String FILTER_SORT_AREA_ASCE="area_asce";
    public static String FILTER_SORT_AREA_DESC="area_desc";

    /**
     * Preferred room codes are literal strings, and getPreferredRoomNames gives their localized
     * labels in the same order.
     */
    public static String PREFERRED_ROOM_SINGLE="單人間";
    public static String PREFERRED_ROOM_DOUBLE="雙人間";



    /**
     * Maps a house type code to its localized name. An unknown code gives an empty string, and a
     * null code throws because equals is called on it.
     */
    public static String getHouseType(String houseType){
        String result="";

        if (houseType.equals(HOUSE_TYPE_STUDENT_LEASING_ROOM)){
            result=Util.getString(R.string.house_type_student_leasing_room);
        }
        else if (houseType.equals(HOUSE_TYPE_LEASING_HOUSE)){
            result=Util.getString(R.string.house_type_leasing_house);
        }
        else if (houseType.equals(HOUSE_TYPE_LEASING_DORM)){
            result=Util.getString(R.string.house_type_leasing_dorm);
        }
        else if (houseType.equals(HOUSE_TYPE_LEASING_ROOM)){
            result=Util.getString(R.string.house_type_leasing_room);
        }

        return result;
    }

    /**
     * Returns the codes in the same order as the cases in getHouseType.
     */
    public static List<String> getHouseTypes(){
        List<String> result=new ArrayList<String>();

        result.add(HOUSE_TYPE_STUDENT_LEASING_ROOM);
        result.add(HOUSE_TYPE_LEASING_HOUSE);
        result.add(HOUSE_TYPE_LEASING_DORM);
        result.add(HOUSE_TYPE_LEASING_ROOM);

        return result;
    }


    /**
     * Index-aligned with getGenderNames: position 0 is the male code and label, position 1 the
     * female.
     */
    public static List<String> getGenderValues(){
        List<String> result=new ArrayList<String>();

        result.add(GENDER_MALE);
        result.add(GENDER_FEMALE);

        return result;
    }

    public static List<String> getGenderNames(){
        List<String> result=new ArrayList<String>();

        result.add(Util.getString(R.string.field_gender_male));
        result.add(Util.getString(R.string.field_gender_female));

        return result;
    }

    /**
     * Labels index-aligned with getBillTypeValues. The create-bill form passes both lists to one
     * selection field, so reordering one list without the other would submit the wrong type.
     */
    public static List<String> getBillType(){
        List<String> options=new ArrayList<String>();

        options.add(Util.getString(R.string.bill_water));
        options.add(Util.getString(R.string.bill_electricity));
        options.add(Util.getString(R.string.bill_gas));
        options.add(Util.getString(R.string.bill_rent));

        return options;
    }

    public static List<String> getBillTypeValues(){
        List<String> options=new ArrayList<String>();

        options.add(BILL_TYPE_WATER);
        options.add(BILL_TYPE_ELECTRICITY);
        options.add(BILL_TYPE_GAS);
        options.add(BILL_TYPE_RENT);

        return options;
    }

    /**
     * Labels index-aligned with getFilterSortingValues, with the default first.
     */
    public static List<String> getFilterSortings(){
        List<String> values=new ArrayList<String>();

        values.add(Util.getString(R.string.filter_sorting_default));
        values.add(Util.getString(R.string.filter_sorting_rent_asce));
        values.add(Util.getString(R.string.filter_sorting_rent_desc));
        values.add(Util.getString(R.string.filter_sorting_area_asce));
        values.add(Util.getString(R.string.filter_sorting_area_desc));

        return values;
    }

    public static List<String> getFilterSortingValues(){
        List<String> values=new ArrayList<String>();

        values.add(FILTER_SORT_DEFAULT);
        values.add(FILTER_SORT_RENT_ASCE);
        values.add(FILTER_SORT_RENT_DESC);
        values.add(FILTER_SORT_AREA_ASCE);
        values.add(FILTER_SORT_AREA_DESC);

        return values;
    }

    public static List<String> getPreferredRooms(){
        List<String> result=new ArrayList<String>();

        result.add(PREFERRED_ROOM_SINGLE);
        result.add(PREFERRED_ROOM_DOUBLE);

        return result;
    }

    public static List<String> getPreferredRoomNames(){
        List<String> result=new ArrayList<String>();

        result.add(Util.getString(R.string.field_preferred_room_single));
        result.add(Util.getString(R.string.field_preferred_room_double));

        return result;
    }

    // square feet to square metres, rounded to one decimal place
    public static float getM2FromFt2(float ft2){
        // Multiplies by 10, rounds to an integer, then divides by 10. For 100 ft² the product 10 ×
        // 100 × 0.09290304 is 92.90304, which rounds to 93 and gives 9.3 m².
        return Math.round( 10 * ft2 * 0.09290304F) / 10f;
    }
}
