package com.galvedor;

public class RFCDate {
}
