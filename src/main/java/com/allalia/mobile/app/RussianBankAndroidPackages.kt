package com.allalia.mobile.app

/**
 * These are exact Android package names for the package_name rule that sends these apps to
 * allalia-ru-bank. That rule sits before DNS hijacking and QUIC blocking, so those rules never
 * touch these apps.
 */
object RussianBankAndroidPackages {
    // Banking apps that are always routed through the Russian bank egress.
    val all: List<String> = listOf(
        "ru.sberbankmobile",
        "com.idamob.tinkoff.android",
        "ru.vtb24.mobilebanking.android",
        "ru.alfabank.mobile.android",
        "ru.gazprombank.android.mobilebank.app",
        "ru.simpls.brs2.mobbank",
        "ru.letobank.Prometheus",
        "ru.ozon.fintech.finance",
        "ru.ozon.fintech.sme",
        "com.idamobile.android.crediteuropa",
        "ru.rshb.dbo",
        "ru.sovcomcard.halva.v1",
        "ru.otpbank.mobile",
        "ru.akbars.mobile",
        "ru.bankuralsib.mb.android",
        "com.openbank",
        "ru.raiffeisennews",
        "ru.ucb.android",
        "ru.mts.bank",
        "ru.bspb",
        "cb.ibank",
        "ru.bcs.bcsbank",
        "cz.bsc.rc",
        "com.yandex.bank",
        "ru.skbbank.ib",
        "ru.ftc.faktura.expobank",
        "com.bssys.vbrrretail",
        "ru.rncb.dbo",
    )
}
