package io.pelvilin.equation.model;

/**
 * A list that a story is distributed to; the element type of a story's distribution list.
 */
public class StoryDistributionList {
}
