package com.salesforce.android.chat.ui

/**
 * To annotate an abstract class or interface definition as mockable
 **/
annotation class Mockable
