package com.galvedor.api.ui;

public class UIBackEvent {
}
