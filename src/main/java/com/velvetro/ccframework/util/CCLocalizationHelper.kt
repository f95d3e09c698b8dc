package com.velvetro.ccframework.util

import com.velvetro.acframework.ACHostActivity
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEEncounter
import com.velvetro.ccframework.symptomchecker.data.encounter.SCEHealthProfile

/**
 * Picks entries from string-array resources by fixed position, so each array must be laid out to
 * match these indices.
 */
class CCLocalizationHelper (
        val acHost: ACHostActivity)
{

    companion object {

        /**
         * Person arrays: 0 is self, 1 is child, 2 holds a format placeholder for a name.
         */
        const val ARRAY_POSITION_CHILD = 1
        const val ARRAY_POSITION_SELF = 0
        const val ARRAY_POSITION_USER = 2

        /**
         * Age arrays use their own layout, singular before plural: years 0–1, months 2–3, weeks
         * 4–5, days 6–7.
         */
        const val ARRAY_POSITION_AGE_DAYS_SINGULAR = 6
        const val ARRAY_POSITION_AGE_DAYS_PLURAL = 7
        const val ARRAY_POSITION_AGE_WEEKS_SINGULAR = 4
        const val ARRAY_POSITION_AGE_WEEKS_PLURAL = 5
        const val ARRAY_POSITION_AGE_MONTHS_SINGULAR = 2
        const val ARRAY_POSITION_AGE_MONTHS_PLURAL = 3
        const val ARRAY_POSITION_AGE_YEARS_SINGULAR = 0
        const val ARRAY_POSITION_AGE_YEARS_PLURAL = 1
    }

    fun getFlexibleString(resourceId: Int, encounter: SCEEncounter): String
    {
        val res = acHost.getResources();
        val res_array = res.getStringArray(resourceId);

        //Find the correct string:
        val key: String;

        // Without a name, the age group decides between the child and self strings.
        if(encounter.name == null)
        {
            if(encounter.getAgeGroup() == SCEEncounter.AgeGroup.CHILD)
                //Since no name is set, it's either me or child depending on age:
                key = res_array[ARRAY_POSITION_CHILD];
            else
                //Since no name is set, it's either me or child depending on age:
                key = res_array[ARRAY_POSITION_SELF];
        }
        else
        {
            //If the "name" is "me", then input "me" for the child, otherwise input userName:
            if(encounter.isHealthProfileIsSelf)
                // An encounter for the user's own profile uses the self string even when a name is
                // set.
                key = res_array[ARRAY_POSITION_SELF];
            else
                //Putting the encounter name in place of the % symbol in resource string:
                key = String.format(res_array[ARRAY_POSITION_USER], encounter.name)
        }
        return key;
    }

    fun getFlexibleString(resourceId: Int, healthProfile: SCEHealthProfile): String
    {
        val res = acHost.getResources();
        val res_array = res.getStringArray(resourceId);

        //Find the correct string:
        val key: String;

        //If the profile is the user's own, use the "self" string, otherwise insert the profile name:
        if(healthProfile.isSelf)
            key = res_array[ARRAY_POSITION_SELF];
        else
            key = String.format(res_array[ARRAY_POSITION_USER], healthProfile.name)
        return key;
    }

    fun getFlexibleString(resourceId: Int, ageInDays: Int): String
    {
        val res = acHost.getResources();
        val res_array = res.getStringArray(resourceId);

        var key: String;
        //Find the correct string:
        var amount: String;
        // Units are tried largest first and the first exact divisor wins: 730 gives "2" years, 60
        // gives "2" months, 14 gives "2" weeks, 10 gives "10" days. Months are 30-day blocks, so
        // 360 reads as 12 months, and 0 matches years as plural "0".
        if(ageInDays%365 == 0)
        {
            //Avoid dividing by things over and over again: if any division is done, we can pre-save the intermediate result
            var division = ageInDays/365
            amount = "" + division;
            //Answer will have no remainder (check for years, then months, then weeks, then days)
            if(division == 1)
                key = res_array[ARRAY_POSITION_AGE_YEARS_SINGULAR];
            else
                key = res_array[ARRAY_POSITION_AGE_YEARS_PLURAL];
        }
        else if(ageInDays%30 == 0)
        {
            val division = ageInDays/30
            amount = "" + division;
            if(division == 1)
                key = res_array[ARRAY_POSITION_AGE_MONTHS_SINGULAR];
            else
                key = res_array[ARRAY_POSITION_AGE_MONTHS_PLURAL];
        }
        else if(ageInDays%7 == 0)
        {
            val division = ageInDays/7
            amount = "" + division;
            if(division == 1)
                key = res_array[ARRAY_POSITION_AGE_WEEKS_SINGULAR];
            else
                key = res_array[ARRAY_POSITION_AGE_WEEKS_PLURAL];
        }
        else
        {
            amount = "" + ageInDays;
            if(ageInDays == 1)
                key = res_array[ARRAY_POSITION_AGE_DAYS_SINGULAR];
            else
                key = res_array[ARRAY_POSITION_AGE_DAYS_PLURAL];
        }

        // The count is passed as a String, so the chosen entry's placeholder must accept a string,
        // for example %s.
        key = String.format(key, amount);

        return key;
    }

    /**
     * name is the single format argument of a plain string resource.
     */
    fun getFlexibleString(resourceId: Int, name: String): String
    {
        //Find the correct string:
        return acHost.getString(resourceId, name);
    }
}
