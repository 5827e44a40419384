package com.zalvinix.weather.forecast.channel.models;

/**
 * An entry of the famous-city table read from the "Famous_Cities" config value; callers only
 * check whether the table holds any.
 */
public class FamousCity {
}
