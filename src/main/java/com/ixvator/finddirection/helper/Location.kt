/*
 * Turns an Android Address into one display string, falling back from full address lines to street
 * or locality with region and country, and finally to latitude/longitude in degrees, minutes and
 * seconds.
 */
package com.ixvator.finddirection.helper

import android.location.Address

class Location {
    companion object {
        fun addressToString(address: Address): String {
            return when {
                // This branch needs at least two address lines; an address with a single line at
                // index 0 falls through to the shorter forms.
                address.maxAddressLineIndex > 0 -> {
                    var addressText = ""
                    for (addressLine in 0..address.maxAddressLineIndex) {
                        addressText += address.getAddressLine(addressLine)
                        if (addressLine < address.maxAddressLineIndex)
                            addressText += "\n"
                    }
                    addressText
                }
                // listOfNotNull drops missing admin area or country, so no "null" text or double
                // spaces appear.
                address.thoroughfare != null -> listOfNotNull(address.thoroughfare, address.adminArea, address.countryName).joinToString(" ")
                address.locality != null -> listOfNotNull(address.locality, address.adminArea, address.countryName).joinToString(" ")
                else -> convertLatitude(address.latitude) + " " + convertLongitude(address.longitude)
            }
        }

        /**
         * The hemisphere letter comes from the sign, and the absolute value is formatted, so 0
         * yields "N". Example: -33.5 gives "S " followed by degrees 33, minutes 30 and seconds 0.
         */
        fun convertLatitude(latitude: Double): String {
            val builder = StringBuilder()
            if (latitude < 0)
                builder.append("S ")
            else
                builder.append("N ")
            // Format code 2 asks for degrees, minutes and seconds joined by colons, so the split
            // gives three parts.
            val latitudeDegrees: Array<String> = android.location.Location.convert(Math.abs(latitude), 2).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            builder.append(latitudeDegrees[0]).append("°").append(latitudeDegrees[1]).append("'").append(latitudeDegrees[2]).append("\"")
            return builder.toString()
        }

        /**
         * Same as convertLatitude but uses W for negative values and E otherwise.
         */
        fun convertLongitude(longitude: Double): String {
            val builder = StringBuilder()
            if (longitude < 0)
                builder.append("W ")
            else
                builder.append("E ")
            val longitudeDegrees: Array<String> = android.location.Location.convert(Math.abs(longitude), 2).split(":".toRegex()).dropLastWhile { it.isEmpty() }.toTypedArray()
            builder.append(longitudeDegrees[0]).append("°").append(longitudeDegrees[1]).append("'").append(longitudeDegrees[2]).append("\"")
            return builder.toString()
        }
    }


}
