/*
 * Holds an app's like and dislike counts as mutable ints, with a static check that tells whether
 * both counts are still at zero.
 */
package com.vmware.endusercatalog.domain;

import lombok.AllArgsConstructor;
import lombok.Getter;
import lombok.NoArgsConstructor;
import lombok.Setter;

/**
 * POJO that holds the like and dislike counts of an App.
 */

@Getter
@Setter
@AllArgsConstructor
@NoArgsConstructor
public class AppRatingStatisticsData {

    private static final int DEFAULT_COUNT = 0;
    private int likes;
    private int dislikes;

    /**
     * True only when both counts equal zero; the argument must be non-null.
     */
    public static boolean isDefaultAppRatingStatistics(AppRatingStatisticsData appRatingStatistics) {

        return (appRatingStatistics.getLikes() == DEFAULT_COUNT && appRatingStatistics.getDislikes() == DEFAULT_COUNT);
    }

}
