package com.renrilin.advantage.model;

/** How many favourites the summary screens hold. */
public class FavouriteLimits {
    public static final Integer MAX_NO_OF_FAVOURITE_GROUPS = 4;
}
