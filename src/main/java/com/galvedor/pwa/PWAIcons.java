package com.galvedor.pwa;

public class PWAIcons {
}
