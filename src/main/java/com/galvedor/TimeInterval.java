package com.galvedor;

public class TimeInterval {
}
