/*
 * Stand-in for the interaction record of the maker's other product (com.elratix.redeye.dto),
 * which is not available: one recorded interaction of a trader on an instrument, with its score.
 */
package com.elratix.redeye.dto;

public class InteractionDTO {

    private final double score;

    public InteractionDTO(double score) {
        this.score = score;
    }

    public double getScore() {
        return score;
    }

    @Override
    public String toString() {
        return "InteractionDTO{score=" + score + '}';
    }
}
