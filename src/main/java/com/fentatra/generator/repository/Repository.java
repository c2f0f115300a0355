package com.fentatra.generator.repository;

/**
 * The image repository that the local platforms are handed; this library calls none of it.
 */
public class Repository {
}
