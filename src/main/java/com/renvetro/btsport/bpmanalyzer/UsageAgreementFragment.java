/*
 * Shows the usage agreement text and, when the agreement revision in resources is newer than the
 * revision stored in preferences, accept and decline buttons. The buttons, back and home report
 * the choice to the host activity when it implements AgreementListener; this fragment itself saves
 * nothing. When no agreement is needed, the buttons are hidden and the home button is enabled.
 */
package com.renvetro.btsport.bpmanalyzer;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.renvetro.audio.jram.R;
import com.renvetro.btsport.AppPreferences;
import com.renvetro.btsport.activity.BaseActivity;
import com.renvetro.btsport.fragment.ListenerFragment;

public class UsageAgreementFragment extends ListenerFragment implements BaseActivity.BackInterceptor {

    public static UsageAgreementFragment newInstance() {
        UsageAgreementFragment instance = new UsageAgreementFragment();
        Bundle args = new Bundle();
        instance.setArguments(args);
        return instance;
    }

    private void onAcceptClicked() {
        BaseActivity activity = getBaseActivity();
        // A host that does not implement AgreementListener gets no callback, so the tap has no
        // effect.
        if (activity != null && activity instanceof AgreementListener) {
            ((AgreementListener) activity).onAgree();
        }
    }

    private void onDeclineClicked() {
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity instanceof AgreementListener) {
            ((AgreementListener) activity).onDecline();
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.fragment_usage_agreement, container, false);
    }

    /**
     * With a listening host, going back counts as declining, and false keeps the default back
     * handling from running. Without one, back proceeds normally.
     */
    @Override
    public boolean canGoBack() {
        BaseActivity activity = getBaseActivity();
        if (activity != null && activity instanceof AgreementListener) {
            ((AgreementListener) activity).onDecline();
            return false;
        }
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            // The home button takes the same path as back, so it also declines through canGoBack.
            goBack();
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Agreement is needed only when the resource revision is higher than the stored one. For
        // example, a resource value of 3 and a stored value of 2 show the buttons; a stored value
        // of 3 hides them.
        long usageAgreementRevision = getContext().getResources().getInteger(R.integer.usage_agreement_revision);
        long agreedRevision = AppPreferences.getUsageAgreement(getContext());
        boolean agreeRequired = usageAgreementRevision > agreedRevision;

        setActionBarTitleRes(R.string.text_usage_agreement);

        // The home button is enabled only after agreement, so while agreement is pending the user
        // leaves through the buttons or back, both of which decline.
        if (!agreeRequired) {
            setHomeButtonEnabled(true);
        }

        View layoutButtonArea = findViewByIdInRoot(R.id.layout_button_area);
        if (layoutButtonArea != null) {
            layoutButtonArea.setVisibility(agreeRequired ? View.VISIBLE : View.GONE);

            // The left button accepts and the right button declines.
            Button buttonLeft = (Button) findViewByIdInRoot(R.id.button_left);
            if (buttonLeft != null) {
                buttonLeft.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onAcceptClicked();
                    }
                });
            }

            Button buttonRight = (Button) findViewByIdInRoot(R.id.button_right);
            if (buttonRight != null) {
                buttonRight.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        onDeclineClicked();
                    }
                });
            }
        }

        TextView message = (TextView) findViewByIdInRoot(R.id.textView);
        if (message != null) {
            message.setText(R.string.eula_message);
        }
    }

    /**
     * Implemented by the host activity, which decides what agreeing or declining means; onDecline
     * can arrive from the decline button, back or home.
     */
    public interface AgreementListener {

        void onAgree();

        void onDecline();
    }



}
