package com.galvedor.pwa;

public class PWACustomHTML {
}
