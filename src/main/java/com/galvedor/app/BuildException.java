package com.galvedor.app;

public class BuildException extends Exception {
}
