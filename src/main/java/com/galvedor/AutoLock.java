package com.galvedor;

public class AutoLock {
}
