/*
 * Binds a list of App objects to manager_item rows, reusing recycled rows through a ViewHolder
 * stored in each row's tag. Each row gets icon, name and package. System apps get a muted name and
 * the normal background. Other apps go through SmartAnalyser.analyse on every bind, and a positive
 * result turns both name and background to the threats color. The author line joins name and
 * company and is shown in the warnings color when the author data is missing, unknown or a debug
 * signature.
 */
package it.evtenor.virit.manager;

import android.content.Context;
import android.content.res.Resources;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.evtenor.virit.R;
import it.evtenor.virit.engine.App;
import it.evtenor.virit.engine.Author;
import it.evtenor.virit.engine.SmartAnalyser;

import java.util.List;

public class AppManagerItemAdapter extends ArrayAdapter<App> {
	private LayoutInflater inflater;

	public AppManagerItemAdapter(Context context, int resourceId, List<App> objects) {
		super(context, resourceId, objects);
	}

	/**
	 * Replaces the whole contents; a null list leaves the adapter empty.
	 */
	public void setData(List<App> data) {
		clear();
		if (data != null) {
			addAll(data);
		}
	}

	/**
	 * Populate new items in the list.
	 */
	@Override public View getView(int position, View view, ViewGroup parent) {
		View v = view;
		ViewHolder holder;
		Context context = getContext();

		// A fresh row is inflated only when no recycled view is supplied; otherwise its saved
		// holder is reused, and every field below is set again so no value carries over from the
		// previous app.
		if (v == null) {
			inflater = (LayoutInflater) context
					.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
			v = inflater.inflate(R.layout.manager_item, null);
			holder = new ViewHolder();

			// Preparazione della gestione di icona e nome applicazione
			holder.appIcon = (ImageView) v.findViewById(R.id.itemAppIconImageView);
			holder.appName = (TextView) v.findViewById(R.id.itemAppNameTextView);
			holder.appPackage = (TextView) v.findViewById(R.id.itemAppPackageTextView);
			holder.appAuthor = (TextView) v.findViewById(R.id.itemAppAuthorTextView);

			holder.behaviour = (LinearLayout) v.findViewById(R.id.itemAppBehaviourLayout);
			v.setTag(holder);
		} else {
			holder = (ViewHolder) v.getTag();
		}

		final App item = getItem(position);
		if (item != null) {
			Resources r = context.getResources();
			
			/*
			 * holder.appName è valorizzato con il nome dell'app.
			 * holder.appPackage è valorizzato con il nome del package.
			 * holder.appIcon è valorizzato con l'icona dell'app.
			 */
			holder.appIcon.setImageDrawable(item.getIcon());
			holder.appName.setText(item.getName());
			holder.appPackage.setText(item.getPackageName());


			// Prepara e assegna il colore di sfondo in base
			// alle caratteristiche dell'app
			boolean hide = item.isASystemApp();
			if(hide) {
				holder.appName.setTextColor(r.getColor(R.color.hide)); 
				holder.behaviour.setBackgroundColor(r.getColor(R.color.background));
			} else {
				// Analysis runs each time a non-system row is bound, for example while the list
				// scrolls.
				boolean threats = SmartAnalyser.analyse(context, item);
				if(threats) {
					holder.appName.setTextColor(r.getColor(R.color.threats));
					holder.behaviour.setBackgroundColor(r.getColor(R.color.threats));
				} else {
					holder.appName.setTextColor(r.getColor(R.color.titles));
					holder.behaviour.setBackgroundColor(r.getColor(R.color.background));
				}
			}


			// Prepara e assegna il testo e il colore della scritta sugli autori,
			// in base ai dati disponibili oppure non disponibili
			Author author = item.getAuthor();
			String authorName = "-";
			String authorCompanyName = "-";
			if(author != null) {
				authorName = author.getName();
				authorCompanyName = author.getCompanyName();
			}

			// Equal values are shown once; for example a null author gives "-", whereas different
			// values show as "name, company".
			if(!authorName.equals(authorCompanyName)) {
				holder.appAuthor.setText(authorName + ", " + authorCompanyName);
			} else {
				holder.appAuthor.setText(authorName);
			}
			
			// The warnings color applies when both values are "-", when either is "Unknown", or
			// for "Android Debug" with company "Android", but that last case only for non-system
			// apps.
			if((authorName.equals("-") && authorCompanyName.equals("-"))
					|| (!hide && (authorName.equals("Android Debug") && authorCompanyName.equals("Android")))
					|| authorName.equals("Unknown") 
					|| authorCompanyName.equals("Unknown")) {
				holder.appAuthor.setTextColor(r.getColor(R.color.warnings)); 
			} else {
				holder.appAuthor.setTextColor(r.getColor(R.color.hide));
			}
		}

		return v;
	}

	static class ViewHolder {
		public ImageView appIcon;
		public TextView appName;
		public TextView appPackage;
		public TextView appAuthor;
		public LinearLayout behaviour;
	}
}
