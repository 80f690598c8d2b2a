/*
 * Character stats, all kept as display strings.
 */
package dev.telrono.sinventory.client.character;

public record CharacterProfile(String nickname, String age, String coins, String level, String classExperience) {

}
