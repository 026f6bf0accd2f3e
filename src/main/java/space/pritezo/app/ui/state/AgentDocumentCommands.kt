package space.pritezo.app.ui.state

/** Focused editable-document contract for saved-artifact callers. */
interface AgentDocumentCommands :
    AgentDocumentLibraryCommands,
    AgentDocumentEditorCommands,
    AgentDocumentBlockStructureCommands
