/*
 * Bridges Java to a native GPIO library and reads Android system properties by reflection. The
 * static block loads the library when the class initializes, before any native call can link.
 * GpioPins maps each group number and label to the numeric code of one pin.
 */
package com.evsatix.jnicall;

import java.lang.reflect.Method;

public class GpioNative {

    /**
     * Implemented in the library loaded by the static block, so it needs that load to have
     * succeeded.
     */
    public static native int setGpioVal(int code, int value);

    public static String getSystemProperty(String key, String defaultValue) {
        String value = defaultValue;
        try {
            Class c = Class.forName("android.os.SystemProperties");
            Method get = c.getMethod("get", String.class, String.class);
            // The method is static, so the class object passed as receiver is ignored; any lookup
            // or invoke failure falls through to the catches and leaves the default.
            value = (String)(get.invoke(c, key, defaultValue ));
        } catch (Exception e) {
            e.printStackTrace();
        } catch (Throwable e) {
            // errors are ignored silently; the default value is returned
        }
        return value;
    }

    static {
        // A missing library makes class initialization fail, so no member of this class becomes
        // usable.
        System.loadLibrary("GpioHelper");
    }

    /**
     * Labels and codes repeat across groups, for example ZEDIO1 is 155 in both group 2 and group
     * 3, so only group plus label identifies an entry.
     */
    public enum GpioPins {

        ZEDGPIO1_1(1,"ZEDIO1",165),
        ZEDGPIO1_2(1,"ZEDIO2",170),
        ZEDGPIO1_3(1,"ZEDIO3",164),

        ZEDGPIO1_4(1,"ZEDIO4",169),
        ZEDGPIO1_5(1,"ZEDIO5",171),

        ZEDGPIO2_1(2,"ZEDIO1",155),
        ZEDGPIO2_2(2,"ZEDIO2",156),
        ZEDGPIO2_3(2,"ZEDIO3",157),

        ZEDGPIO2_4(2,"ZEDIO4",158),


        ZEDGPIO3_1(3,"ZEDIO1",155),
        ZEDGPIO3_2(3,"ZEDIO2",156),
        ZEDGPIO3_3(3,"ZEDIO3",73),
        ZEDGPIO3_4(3,"ZEDIO4",74),
        ZEDGPIO3_5(3,"ZEDIO5",32),
        ZEDGPIO3_6(3,"ZEDIO6",67),

        ZEDGPIO4_1(4,"ZEDIO1",73),
        ZEDGPIO4_2(4,"ZEDIO2",74),

        ZEDGPIO5_1(5,"ZEDIO1",73),
        ZEDGPIO5_2(5,"ZEDIO2",74),
        ZEDGPIO5_3(5,"ZEDIO3",5),
        ZEDGPIO5_4(5,"ZEDIO4",12),

        ZEDGPIO6_1(6,"ZEDIO1",16),
        ZEDGPIO6_2(6,"ZEDIO2",17),
        ZEDGPIO6_3(6,"ZEDIO3",119);


        public int group;
        public String label;
        public int code;

        GpioPins(int group,String label,int code){
            this.group = group;
            this.label = label;
            this.code = code;
        }

    }
}
