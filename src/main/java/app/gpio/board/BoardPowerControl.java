/*
 * Drives one GPIO pin picked by label. It reads system properties to choose a board group, then
 * searches GpioNative.GpioPins for the constant whose group and label both match. It passes that
 * constant's code and the requested value to GpioNative.setGpioVal and returns its result. When no
 * constant matches, -1 goes through as the pin code.
 */
package app.gpio.board;

import com.evsatix.jnicall.GpioNative;

public class BoardPowerControl {

    public static int setDevicePower(String ioName, int value) {
        // 读取平台属性；检查结果不影响下面的分组
        String platform = GpioNative.getSystemProperty("ro.board.platform", "unknown");
        if (!platform.contains("rk3288") && !platform.contains("rk3399") && !platform.contains("px30")) {
            platform.contains("rk3368");
        }

        // 根据项目属性识别主板
        String board = "unknown";
        String product = GpioNative.getSystemProperty("ro.zediel.project", "unknown");
        // Order of the contains checks matters: a project string containing "r33p" also contains
        // "r33", so the first branch takes it and board becomes "r33"; both names map to group 1,
        // so the result is the same.
        if (product.contains("r33")) {
            board = "r33";
        } else if (product.contains("r32") || product.contains("r33p") || product.contains("rda90")) {
            board = "r33p";
        } else if (product.contains("r39")) {
            board = "r39";
        } else if (product.contains("rh001")) {
            board = "rh001";
        } else if (product.contains("r35")) {
            board = "r35";
        } else if (product.contains("rgq40")) {
            board = "rgq40";
        } else if (product.contains("re119e")) {
            board = "re119e";
        }

        // 根据 board 类型确定 gpio_group
        int gpio_group;
        // A project matching none of the substrings keeps board "unknown" and falls to the
        // default, group 0.
        switch (board) {
            case "r33":
            case "r33p":
                gpio_group = 1;
                break;
            case "r39":
                gpio_group = 2;
                break;
            case "rh001":
                gpio_group = 3;
                break;
            case "r35":
                gpio_group = 4;
                break;
            case "rgq40":
                gpio_group = 5;
                break;
            case "re119e":
                gpio_group = 6;
                break;
            default:
                gpio_group = 0;
                break;
        }

        // 在引脚枚举中查找匹配的引脚
        int finalPinCode = -1; // 默认无效的引脚代码
        // Iterates in enum declaration order and stops at the first match, so if two constants
        // share group and label, the earlier one wins.
        for (GpioNative.GpioPins pin : GpioNative.GpioPins.values()) {
            // 检查 group 和 ioName 是否同时匹配
            if (pin.group == gpio_group && pin.label.equals(ioName)) {
                finalPinCode = pin.code; // 找到匹配项，获取其 gpio_code
                break; // 找到后立即退出循环
            }
        }

        return GpioNative.setGpioVal(finalPinCode, value);
    }
}
