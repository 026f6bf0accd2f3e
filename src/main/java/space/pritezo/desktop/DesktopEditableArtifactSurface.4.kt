package space.pritezo.desktop

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.text.BasicTextField
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.SolidColor
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.TextStyle
import space.pritezo.app.data.DocumentBlockKind
import space.pritezo.app.data.DocumentBlockModel

/**
 * The fields hold no state of their own. Each keystroke sends a copied block to onEditBlock, and
 * the text changes only once the caller passes the updated block back.
 */
@Composable
private fun DesktopDocumentCodeBlockEditor(
    block: DocumentBlockModel.Code,
    saveEnabled: Boolean,
    actions: DesktopEditableArtifactPanelActions,
    modifier: Modifier = Modifier,
) {
    Column(
        modifier = modifier,
        verticalArrangement = Arrangement.spacedBy(VxbeDesktopSpacing.micro),
    ) {
        // The field and its placeholder share one style.
        val languageStyle = VxbeDesktopType.interfaceMeta.merge(
            TextStyle(color = MaterialTheme.colorScheme.onSurfaceVariant)
        )
        // Language field: Enter moves focus on to the code body.
        BasicTextField(
            value = block.language.orEmpty(),
            onValueChange = { language ->
                actions.onEditBlock(block.id, block.copy(language = language))
            },
            textStyle = languageStyle,
            singleLine = true,
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth()
                .semantics {
                    // The placeholder goes away once text is typed, so the label stays on the
                    // field for screen readers.
                    contentDescription = currentLocalizedStrings.documentCodeLanguage
                }
                .desktopFormKeys(
                    DesktopFormEnterBehavior.MoveNext,
                    onEscape = actions.onClose,
                ),
            decorationBox = { innerTextField ->
                Box {
                    // A null language shows as empty text through orEmpty, and clearing the field
                    // stores "" rather than null, so the placeholder checks for both.
                    if (block.language.isNullOrEmpty()) {
                        Text(
                            text = currentLocalizedStrings.documentCodeLanguage,
                            style = languageStyle,
                        )
                    }
                    // decorationBox has to call innerTextField exactly once, or the field neither
                    // draws nor takes input. Calling it after the placeholder stacks it on top
                    // inside the Box.
                    innerTextField()
                }
            },
        )
        // Code body: Enter with the primary modifier saves when saving is enabled.
        BasicTextField(
            value = block.text,
            onValueChange = { text ->
                actions.onEditBlock(block.id, block.copy(text = text))
            },
            textStyle = documentBlockTextStyle(DocumentBlockKind.Code),
            cursorBrush = SolidColor(MaterialTheme.colorScheme.primary),
            modifier = Modifier.fillMaxWidth()
                .desktopFormKeys(
                    DesktopFormEnterBehavior.SubmitWithPrimaryModifier,
                    saveEnabled,
                    actions.onSave,
                    onEscape = actions.onClose,
                ),
        )
    }
}
