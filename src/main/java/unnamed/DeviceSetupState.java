/*
 * Holds an immutable snapshot of phone settings that matter to a VPN session, with value-based
 * equals and hashCode and a one-line Russian summary. Every field except leakGuard may be null,
 * and describe drops the phrase for any null field. describe builds one phrase per field, filters
 * out the nulls and joins the rest after a "телефон: " prefix. equals and hashCode cover the same
 * nine fields in the same order, so equal snapshots hash alike.
 */
package unnamed;

import java.util.ArrayList;

public final class DeviceSetupState {
    public final Boolean batteryExempt;
    public final Boolean backgroundRestricted;
    public final Integer standbyBucket;
    public final Integer dataSaver;
    public final Boolean exactAlarms;
    public final Boolean notifications;
    public final Boolean alwaysOn;
    public final Boolean lockdown;
    public final Boolean leakGuard;

    public DeviceSetupState(Boolean batteryExempt, Boolean backgroundRestricted, Integer standbyBucket, Integer dataSaver, Boolean exactAlarms, Boolean notifications, Boolean alwaysOn, Boolean lockdown, Boolean leakGuard) {
        this.batteryExempt = batteryExempt;
        this.backgroundRestricted = backgroundRestricted;
        this.standbyBucket = standbyBucket;
        this.dataSaver = dataSaver;
        this.exactAlarms = exactAlarms;
        this.notifications = notifications;
        this.alwaysOn = alwaysOn;
        this.lockdown = lockdown;
        this.leakGuard = leakGuard;
    }

    public final String describe() {
        String str = this.batteryExempt != null
                ? this.batteryExempt
                ? "батарея исключена"
                : "батарея не исключена"
                : null;
        String strD2 = this.backgroundRestricted != null
                ? this.backgroundRestricted
                ? "фон ограничен"
                : "фон не ограничен"
                : null;
        String strD3;
        // For 5, 10, 20, 30, 40, 45 and 50 the text after "корзина " is empty; any other number is
        // printed as its decimal value, so 7 gives "корзина 7".
        if (this.standbyBucket != null) {
            int i = this.standbyBucket;
            String strD4 = Strings.joinPair("корзина ", i != 5
                    ? i != 10
                    ? i != 20
                    ? i != 30
                    ? i != 40
                    ? i != 45
                    ? i != 50
                    ? String.valueOf(i)
                    : ""
                    : ""
                    : ""
                    : "" :
                    "" :
                    "" :
                    "");
            strD3 = strD4;
        } else {
            strD3 = null;
        }
        Number num = this.dataSaver;
        String strD5 = null;
        if (num != null) {
            // Only 1, 2 and 3 are mapped: 1 means off, and 2 and 3 mean on, with 2 adding "(нам
            // можно)". Any other number leaves strD5 null, so the phrase is dropped.
            int iIntValue = num.intValue();
            strD5 = iIntValue != 1
                    ? iIntValue != 2
                    ? iIntValue != 3
                    ? null
                    : "экономия трафика вкл"
                    : "экономия трафика вкл (нам можно)"
                    : "экономия трафика выкл";
        }
        String strD6 = this.exactAlarms != null
                ? this.exactAlarms
                ? "точные будильники да"
                : "точные будильники нет"
                : null;
        String strD7 = this.notifications != null
                ? this.notifications
                ? "уведомления да"
                : "уведомления выкл"
                : null;
        String strD8 = this.alwaysOn != null
                ? this.alwaysOn
                ? "постоянный VPN да"
                : "постоянный VPN нет"
                : null;
        Boolean bool = this.lockdown;
        String strD9;
        String str2 = bool != null
                ? (bool)
                ? "блокировка без VPN да"
                : "блокировка без VPN нет"
                : null;

        // Unlike the other fields, leakGuard is unboxed directly rather than null-checked, so its
        // phrase always goes into the list.
        String str3 = this.leakGuard
                ? "защита от утечек да"
                : "защита от утечек нет";

        // Nulls are skipped and the remaining phrases are joined with ", ". For example, with only
        // dataSaver=1 and leakGuard=false set, the result is "телефон: экономия трафика выкл,
        // защита от утечек нет".
        ArrayList list = CollectionUtils.listOfNotNull(
                new String[]{str, strD2, strD3, strD5, strD6, strD7, strD8, str2, str3});
        if (list.isEmpty()) {
            strD9 = "";
        } else {
            strD9 = "телефон: ".concat(CollectionUtils.joinToString(list, ", ", null, null, null, 62));
        }
        return strD9;
    }

    @Override
    public final boolean equals(Object obj) {
        if (this != obj) {
            // Identity returns true at once; otherwise the other object must be a DeviceSetupState
            // with all nine fields matching. The eight nullable fields are compared through
            // areEqual and leakGuard through Boolean.equals.
            return (obj instanceof DeviceSetupState) && SelfUpdateUtils.areEqual(this.batteryExempt, ((DeviceSetupState) obj).batteryExempt) &&
                    SelfUpdateUtils.areEqual(this.backgroundRestricted, ((DeviceSetupState) obj).backgroundRestricted) &&
                    SelfUpdateUtils.areEqual(this.standbyBucket, ((DeviceSetupState) obj).standbyBucket) &&
                    SelfUpdateUtils.areEqual(this.dataSaver, ((DeviceSetupState) obj).dataSaver) &&
                    SelfUpdateUtils.areEqual(this.exactAlarms, ((DeviceSetupState) obj).exactAlarms) &&
                    SelfUpdateUtils.areEqual(this.notifications, ((DeviceSetupState) obj).notifications) &&
                    SelfUpdateUtils.areEqual(this.alwaysOn, ((DeviceSetupState) obj).alwaysOn) &&
                    SelfUpdateUtils.areEqual(this.lockdown, ((DeviceSetupState) obj).lockdown) &&
                    this.leakGuard.equals(((DeviceSetupState) obj).leakGuard);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int iHashCode;
        Boolean bool = this.batteryExempt;
        // Uses a 31-multiplier fold: each field's hash is added and then the running total is
        // multiplied by 31, with a null field adding 0, so the result follows equals field by
        // field.
        int iHashCode2 = (bool == null ? 0 : bool.hashCode()) * 31;
        Boolean bool2 = this.backgroundRestricted;
        int iHashCode3 = (iHashCode2 + (bool2 == null ? 0 : bool2.hashCode())) * 31;
        Integer num = this.standbyBucket;
        int iHashCode4 = (iHashCode3 + (num == null ? 0 : num.hashCode())) * 31;
        Number num2 = this.dataSaver;
        int iHashCode5 = (iHashCode4 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Boolean bool3 = this.exactAlarms;
        int iHashCode6 = (iHashCode5 + (bool3 == null ? 0 : bool3.hashCode())) * 31;
        Boolean bool4 = this.notifications;
        int iHashCode7 = (iHashCode6 + (bool4 == null ? 0 : bool4.hashCode())) * 31;
        Boolean bool5 = this.alwaysOn;
        int iHashCode8 = (iHashCode7 + (bool5 == null ? 0 : bool5.hashCode())) * 31;
        Boolean bool6 = this.lockdown;
        if (bool6 == null) {
            iHashCode = 0;
        } else {
            iHashCode = bool6.hashCode();
        }
        // leakGuard is added last without a trailing multiply, which closes the fold.
        return this.leakGuard.hashCode() + ((iHashCode8 + iHashCode) * 31);
    }

    @Override
    public final String toString() {
        // Unlike describe, this prints every field including the nulls, so it shows which values
        // were absent.
        return "DeviceSetup(batteryExempt=" + this.batteryExempt + ", backgroundRestricted=" + this.backgroundRestricted + ", standbyBucket=" + this.standbyBucket + ", dataSaver=" + this.dataSaver + ", exactAlarms=" + this.exactAlarms + ", notifications=" + this.notifications + ", alwaysOn=" + this.alwaysOn + ", lockdown=" + this.lockdown + ", leakGuard=" + this.leakGuard + ")";
    }
}
