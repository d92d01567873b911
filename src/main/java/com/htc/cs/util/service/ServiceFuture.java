package com.htc.cs.util.service;

import android.os.Bundle;

import java.util.concurrent.Future;

/**
 * The future result of a service task.
 */
public interface ServiceFuture extends Future<Bundle> {
}
