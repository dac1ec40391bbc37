package unnamed;

import java.util.ArrayList;

public final class DeviceSetupState {
    public final Boolean a;
    public final Boolean b;
    public final Integer c;
    public final Integer d;
    public final Boolean e;
    public final Boolean f;
    public final Boolean g;
    public final Boolean h;
    public final Boolean i;

    public DeviceSetupState(Boolean bool, Boolean bool2, Integer num, Integer num2, Boolean bool3, Boolean bool4, Boolean bool5, Boolean bool6, Boolean bool7) {
        this.a = bool;
        this.b = bool2;
        this.c = num;
        this.d = num2;
        this.e = bool3;
        this.f = bool4;
        this.g = bool5;
        this.h = bool6;
        this.i = bool7;
    }

    public final String describe() {
        String powerText = null;
        String str = this.a != null
                ? this.a
                ? "батарея исключена"
                : "батарея не исключена"
                : null;
        String strD2 = this.b != null
                ? this.b
                ? "фон ограничен"
                : "фон не ограничен"
                : null;
        String strD3;
        if (this.c != null) {
            int i = this.c;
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
        Number num = this.d;
        String strD5 = null;
        if (num != null) {
            int iIntValue = num.intValue();
            strD5 = iIntValue != 1
                    ? iIntValue != 2
                    ? iIntValue != 3
                    ? null
                    : "экономия трафика вкл"
                    : "экономия трафика вкл (нам можно)"
                    : "экономия трафика выкл";
        }
        String strD6 = this.e != null
                ? this.e
                ? "точные будильники да"
                : "точные будильники нет"
                : null;
        String strD7 = this.f != null
                ? this.f
                ? "уведомления да"
                : "уведомления выкл"
                : null;
        String strD8 = this.g != null
                ? this.g
                ? "постоянный VPN да"
                : "постоянный VPN нет"
                : null;
        Boolean bool = this.h;
        String strD9;
        String str2 = bool != null
                ? (bool)
                ? "блокировка без VPN да"
                : "блокировка без VPN нет"
                : powerText;

        String str3 = this.i
                ? "защита от утечек да"
                : "защита от утечек нет";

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
            return (obj instanceof DeviceSetupState) && SelfUpdateUtils.areEqual(this.a, ((DeviceSetupState) obj).a) &&
                    SelfUpdateUtils.areEqual(this.b, ((DeviceSetupState) obj).b) &&
                    SelfUpdateUtils.areEqual(this.c, ((DeviceSetupState) obj).c) &&
                    SelfUpdateUtils.areEqual(this.d, ((DeviceSetupState) obj).d) &&
                    SelfUpdateUtils.areEqual(this.e, ((DeviceSetupState) obj).e) &&
                    SelfUpdateUtils.areEqual(this.f, ((DeviceSetupState) obj).f) &&
                    SelfUpdateUtils.areEqual(this.g, ((DeviceSetupState) obj).g) &&
                    SelfUpdateUtils.areEqual(this.h, ((DeviceSetupState) obj).h) &&
                    this.i.equals(((DeviceSetupState) obj).i);
        }
        return true;
    }

    @Override
    public final int hashCode() {
        int iHashCode;
        Boolean bool = this.a;
        int iHashCode2 = (bool == null ? 0 : bool.hashCode()) * 31;
        Boolean bool2 = this.b;
        int iHashCode3 = (iHashCode2 + (bool2 == null ? 0 : bool2.hashCode())) * 31;
        Integer num = this.c;
        int iHashCode4 = (iHashCode3 + (num == null ? 0 : num.hashCode())) * 31;
        Number num2 = this.d;
        int iHashCode5 = (iHashCode4 + (num2 == null ? 0 : num2.hashCode())) * 31;
        Boolean bool3 = this.e;
        int iHashCode6 = (iHashCode5 + (bool3 == null ? 0 : bool3.hashCode())) * 31;
        Boolean bool4 = this.f;
        int iHashCode7 = (iHashCode6 + (bool4 == null ? 0 : bool4.hashCode())) * 31;
        Boolean bool5 = this.g;
        int iHashCode8 = (iHashCode7 + (bool5 == null ? 0 : bool5.hashCode())) * 31;
        Boolean bool6 = this.h;
        if (bool6 == null) {
            iHashCode = 0;
        } else {
            iHashCode = bool6.hashCode();
        }
        return this.i.hashCode() + ((iHashCode8 + iHashCode) * 31);
    }

    @Override
    public final String toString() {
        return "DeviceSetup(batteryExempt=" + this.a + ", backgroundRestricted=" + this.b + ", standbyBucket=" + this.c + ", dataSaver=" + this.d + ", exactAlarms=" + this.e + ", notifications=" + this.f + ", alwaysOn=" + this.g + ", lockdown=" + this.h + ", leakGuard=" + this.i + ")";
    }
}
