package com.galvedor.app;

public class CancelException extends Exception {
}
