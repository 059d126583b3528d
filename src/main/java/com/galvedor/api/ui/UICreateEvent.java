package com.galvedor.api.ui;

public class UICreateEvent {
}
