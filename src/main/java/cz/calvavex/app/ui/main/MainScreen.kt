/*
 * Builds the main screen: a red top bar with a settings action, a bottom bar with one item per
 * MainTab entry, and a body that shows the screen for the selected tab. The selected tab is held
 * in saveable state. Bottom-bar taps write it, and so do authorization events from the activity
 * view model. An authorization guard runs first and decides whether anything else is composed.
 * MainNavigationBarItem draws each tab as an icon above a label, coloured by whether it is
 * selected.
 */
package cz.calvavex.app.ui.main

import androidx.compose.foundation.background
import androidx.compose.foundation.clickable
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.wrapContentSize
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.CenterAlignedTopAppBar
import androidx.compose.material3.ExperimentalMaterial3Api
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.NavigationBar
import androidx.compose.material3.Scaffold
import androidx.compose.material3.Text
import androidx.compose.material3.TopAppBarDefaults
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.vector.ImageVector
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.res.vectorResource
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import androidx.navigation.NavController

import cz.calvavex.app.R
import cz.calvavex.app.ui.MainActivityEvent
import cz.calvavex.app.ui.MainActivityViewModel
import cz.calvavex.app.ui.SecurityViewModel
import cz.calvavex.app.ui.autentization.AutentizationScreen
import cz.calvavex.app.ui.composables.rememberAuthorizationGuard
import cz.calvavex.app.ui.studentCards.StudentCardsScreen
import cz.calvavex.app.ui.theme.grayUk
import cz.calvavex.app.ui.theme.redUK

@OptIn(ExperimentalMaterial3Api::class)
@Composable
fun MainScreen(
    navigator: NavController,
    securityViewModel: SecurityViewModel,
    mainActivityViewModel: MainActivityViewModel,
) {
    // Starts on the Autentization tab. rememberSaveable keeps the choice across configuration
    // changes, and MainTab entries are enum values, which the saver can store.
    var selectedTab by rememberSaveable { mutableStateOf(MainTab.Autentization) }
    val isAuthorizedUser = rememberAuthorizationGuard(
        navigator = navigator,
        securityViewModel = securityViewModel,
    )
    // When the guard reports no authorization, the function returns before the event collector,
    // top bar or body are composed. Only the tab state above is kept.
    if (!isAuthorizedUser) return

    // Keyed on the view model instance, so collection restarts only if a different instance is
    // passed. It is cancelled when this screen leaves composition or the guard makes it return
    // early. Every event except a NewAuthorizationEvent with openAuthenticationTab set is ignored.
    LaunchedEffect(mainActivityViewModel) {
        mainActivityViewModel.mainActivitySharedFlow.collect { mainActivityEvent ->
            if (
                mainActivityEvent is MainActivityEvent.NewAuthorizationEvent &&
                mainActivityEvent.openAuthenticationTab
            ) {
                selectedTab = MainTab.Autentization
            }
        }
    }

    // The title follows the selected tab. The settings button navigates by a literal route string,
    // which must match a route registered with the NavController.
    Scaffold(
        topBar = {
            CenterAlignedTopAppBar(
                title = { Text(stringResource(selectedTab.titleRes)) },
                actions = {
                    IconButton(onClick = { navigator.navigate("SettingsScreenDestination") }) {
                        Icon(
                            imageVector = ImageVector.vectorResource(R.drawable.ic_settings),
                            contentDescription = stringResource(R.string.content_description_settings),
                            tint = Color.White,
                        )
                    }
                },
                colors = TopAppBarDefaults.largeTopAppBarColors(
                    containerColor = redUK,
                    titleContentColor = Color.White,
                ),
            )
        },
        bottomBar = {
            NavigationBar(
                modifier = Modifier.height(64.dp),
                containerColor = Color.White,
            ) {
                // Adds one item per MainTab entry, in declaration order. weight(1f) splits the bar
                // width equally, so with two tabs each item gets half. Tapping the current tab
                // assigns the same value again, which causes no recomposition.
                MainTab.entries.forEach { tab ->
                    MainNavigationBarItem(
                        selected = selectedTab == tab,
                        onClick = { selectedTab = tab },
                        title = stringResource(tab.titleRes),
                        icon = tab.iconRes,
                        modifier = Modifier.weight(1f),
                    )
                }
            }
        },
    ) { innerPadding ->
        Box(
            modifier = Modifier
                .fillMaxSize()
                .padding(innerPadding),
        ) {
            // This when must cover every MainTab entry, so a new tab needs a branch here.
            // Switching tabs removes the previous screen from composition, and that screen loses
            // its remembered state.
            when (selectedTab) {
                MainTab.Autentization -> AutentizationScreen(
                    navigator = navigator,
                    securityViewModel = securityViewModel,
                    mainActivityViewModel = mainActivityViewModel,
                )
                MainTab.StudentCards -> StudentCardsScreen(
                    navigator = navigator,
                    modifier = Modifier.fillMaxSize(),
                )
            }
        }
    }
}

@Composable
private fun MainNavigationBarItem(
    selected: Boolean,
    onClick: () -> Unit,
    title: String,
    icon: Int,
    modifier: Modifier = Modifier
) {
    // One colour serves both the icon and the label, so they always change together.
    val tint = if (selected) redUK else grayUk

    // The Box fills the whole weighted slot, so a tap anywhere in the slot selects the tab, not
    // just a tap on the pill.
    Box(
        modifier = modifier
            .fillMaxSize()
            .clickable(onClick = onClick),
        contentAlignment = Alignment.Center,
    ) {
        // Clipping comes before background, so the 12% red highlight has rounded corners. Padding
        // comes after background, so the highlight extends past the icon and text.
        Column(
            modifier = Modifier
                .wrapContentSize()
                .clip(RoundedCornerShape(28.dp))
                .background(if (selected) redUK.copy(alpha = 0.12f) else Color.Transparent)
                .padding(horizontal = 18.dp, vertical = 6.dp),
            verticalArrangement = Arrangement.spacedBy(3.dp),
            horizontalAlignment = Alignment.CenterHorizontally,
        ) {
            // The tab title doubles as the content description, so screen readers announce the tab
            // name.
            Icon(
                imageVector = ImageVector.vectorResource(icon),
                contentDescription = title,
                modifier = Modifier.size(20.dp),
                tint = tint,
            )
            Text(
                text = title,
                fontSize = 10.sp,
                color = tint,
            )
        }
    }
}
