/*
 * A closed set of keyboard actions that a consumer can match exhaustively with when. Most are
 * stateless singleton objects, and only three carry data.
 */
package org.torvitra.a3270

/**
 * One keyboard action queued by TerminalViewModel and run, in order, on its input thread.
 */
sealed class TerminalInputAction {
    data class TypeText(val text: String) : TerminalInputAction()
    /**
     * aidCode has the same form as the value TerminalInputView hands to onSendAid, for example
     * 0x7D for its Enter keys; SetCursor carries a buffer address.
     */
    data class SendAid(val aidCode: Int) : TerminalInputAction()
    data class SetCursor(val baddr: Int) : TerminalInputAction()
    object Backspace : TerminalInputAction()
    object DeleteChar : TerminalInputAction()
    object Tab : TerminalInputAction()
    object BackTab : TerminalInputAction()
    object CursorLeft : TerminalInputAction()
    object CursorRight : TerminalInputAction()
    object CursorUp : TerminalInputAction()
    object CursorDown : TerminalInputAction()
    object CursorHome : TerminalInputAction()
    object EraseEof : TerminalInputAction()
    object EraseInput : TerminalInputAction()
    object Newline : TerminalInputAction()
    object Reset : TerminalInputAction()
}
